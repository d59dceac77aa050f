/*
 * Folder names: one for saved downloads, one for statuses under external storage.
 */
package pririzo.statussaver;

public class Const {
    public static final String DOWNLOADS_FOLDER = "StickerSaveWS";
    public static final String WHATSAPP_STATUS_DIR = "WhatsApp/Media/.Statuses";
}

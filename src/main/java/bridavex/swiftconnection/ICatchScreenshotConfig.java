/*
 * A plain mutable holder passed to GLPanel.DoSnapShot; reusing one instance gives consecutive
 * numbers, such as shop7.png and then shop8.jpg.
 */
package bridavex.swiftconnection;

/**
 * Where and how NativeGLRender saves a screenshot: the folder kind ("Ext", "Root", "Data" or
 * "Pic"), a sub-folder, the name, the number appended to it (advanced on each save), the extension
 * (".png" gives PNG, anything else JPEG) and the compression quality.
 */
public class ICatchScreenshotConfig {
    public String m_sFileDir;
    public String m_sFileSubDir;
    public String m_sFileName;
    public int m_nFileNumber;
    public String m_sFileExt;
    public int m_nFileCompression;
}

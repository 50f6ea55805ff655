package ezek.io;

import android.support.v4.content.FileProvider;

/**
 * Shares files with other apps through content URIs.
 */
public class GenericFileProvider extends FileProvider {
}

/*
 * Listener for download events: start with expected length, progress counts, completion and
 * failure.
 */
package net.elmetra.http;

public interface DownloadCallback {
public void downloadBegin(int totalLength);
public void downloadProgress(int readLength, int totalLength);
public void downloadFinished(int totalLength);
public void downloadFailed();
}

/*
 * Downloads a list of DownloadRequests on a background thread. Each file is written under a
 * storage location, or into an in-memory buffer that is handed back to the listener.
 * doInBackground first reuses unchanged files from the protocol's current directory, then calls
 * downloadFile for each remaining request. downloadFile makes up to two attempts, checks each
 * result against its MD5 hash and reports progress, errors and alerts to the listener. The shared
 * cancelled flag decides whether onPostExecute calls onAborted or onDownloadStep.
 */
package com.draritia.pppbase;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.draritia.pppbase.UpdateManager.DownloadRequest;

import com.draritia.paramedicprotocolprovider.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

/**
 * A download task to retrieve a collection of DownloadRequests asynchronously
 *
 */
public class DownloadFilesTask extends AsyncTask<DownloadRequest, Integer, ByteArrayOutputStream> {

	/** The protocol. */
	private ProtocolSet protocol;
	
	/** The listener. */
	private UpdateListener listener;
	
	/** The cancelled. */
	private boolean cancelled;
	
	/** The location. */
	private AppUtils.StorageLocation location;

	/**
	 * Instantiates a new download files task.
	 *
	 * @param listener the listener
	 * @param location the location
	 * @param protocol the protocol
	 */
	DownloadFilesTask(UpdateListener listener, AppUtils.StorageLocation location, ProtocolSet protocol) {
		this.listener = listener;
		this.location = location;
		this.protocol = protocol;
	}

	/**
	 * Download file.
	 *
	 * @param request the request
	 * @param buffer the buffer
	 * @param progress the progress
	 * @param useContentLength whether the progress maximum is taken from the content length
	 * @return true, if successful
	 */
	private boolean downloadFile(DownloadRequest request, ByteArrayOutputStream buffer, int progress, boolean useContentLength) {
		// ii counts down from 1 to 0, giving two attempts. While ii > 0 a retry is still left.
		for (int ii = 1; ii >= 0; ii--) {
			FileOutputStream fileOutput = null;
			InputStream stream = null;
			BufferedInputStream inputStream = null;
			HttpURLConnection urlConnection = null;
			int totalSize = 0;
			String errorMessage = null;
			boolean transientError = true;
			// Only the out-of-space cases below change errorSubject and clear transientError.
			// Timeouts clear transientError too.
			int errorSubject = R.string.connectionErrorSubject;

			try {
				AppUtils.logVerbose("Downloading " + request.url);
				MessageDigest messageDigest = MessageDigest
						.getInstance("MD5");
				urlConnection = (HttpURLConnection) request.url
						.openConnection();
				urlConnection.setRequestProperty("Connection", "close");

				// setFollowRedirects is static, so it applies to every HttpURLConnection in the
				// process, not just this one.
				HttpURLConnection.setFollowRedirects(true);
				urlConnection.setConnectTimeout(15000);
				urlConnection.setReadTimeout(60000);

				// The buffer is reset so that a retry does not append to bytes left from the
				// failed first attempt.
				if (buffer != null) {
					buffer.reset();
				}
				urlConnection.setRequestMethod("GET");
				urlConnection.connect();

				if (useContentLength) {
					// This runs only when doInBackground could not sum the request sizes. The
					// server's length then becomes the progress maximum for this file.
					totalSize = urlConnection.getContentLength();
					this.listener.setProgressMax(totalSize);
				}

				fileOutput = AppUtils.openOutputFile(request.directory + request.fileName, this.location);
				// When no file can be opened, the bytes go to the buffer if one exists. With
				// neither, the method gives up without retrying.
				if (fileOutput == null && buffer == null) {
					this.listener.logError("Unable to open output file stream for file " + request.directory + request.fileName + " in storage location " + this.location);
					return false;
				}

				stream = urlConnection.getInputStream();
				inputStream = new BufferedInputStream(stream, 8192);
				byte data[] = new byte[1024];

				int count;
				// total starts at the bytes of earlier files, so progress is cumulative. For
				// example, with earlier files of 1000 and 2000 bytes, the first 1024-byte read
				// here publishes 4024.
				int total = progress;
				while ((count = inputStream.read(data)) != -1) {

					// Cancellation is checked after each read. Setting the field makes
					// doInBackground and onPostExecute both treat the task as aborted.
					if (isCancelled()) {
						AppUtils.logVerbose("Cancelled.");
						this.cancelled = true;
						break;
					}

					total += count;

					if (fileOutput != null) {
						fileOutput.write(data, 0, count);
					} else {
						buffer.write(data, 0, count);
					}

					messageDigest.update(data, 0, count);

					publishProgress(total);
				}

				if (cancelled) {
					return false;
				} else {
					if (fileOutput != null) {
						fileOutput.flush();
						fileOutput.close();
					} 

					inputStream.close();

					// BigInteger(1, …) treats the digest as positive, and %032X pads it to 32
					// uppercase hex digits. equalsIgnoreCase then accepts a lowercase expected
					// hash. A null hash skips the check.
					String calculatedDigest = String.format("%032X", new BigInteger(1, messageDigest.digest()));
					if (request.hash != null && !calculatedDigest.equalsIgnoreCase(request.hash)) {
						if (ii > 0) {
							// No errorMessage is set on this path, so the loop retries at once
							// without the 4-second sleep.
							AppUtils.logVerbose("Retry due to bad md5 for filename " + request.fileName + ": " + calculatedDigest + " received, expecting " + request.hash);
						} else {
							// In debug mode a final mismatch is only logged, not shown as an
							// alert.
							if (AppUtils.isDebugModeActive()) {
								this.listener.logInfo("Bad md5 for filename " + request.fileName 
										+ ": " + calculatedDigest + " received, expecting " + request.hash);
								return false;
							}

							errorMessage = AppUtils.getFormattedString(R.string.transientNetworkError, "Details: Bad md5 for filename " + request.fileName);
							this.listener.showAlertMessage(R.string.networkErrorSubject, errorMessage, false, true);
							return false;
						}
					} else {
						return true;
					}
				}
			} catch (UnknownHostException e) {
				errorMessage = AppUtils.getFormattedString(R.string.connectionErrorUnableToResolveHostMessage);
			} catch (ConnectException e) {
				errorMessage = AppUtils.getFormattedString(R.string.connectionErrorUnknownMessage, "Exception: " + e.getMessage());
			} catch (SocketTimeoutException e) {
				errorMessage = AppUtils.getFormattedString(R.string.connectionErrorTimedOutMessage);
				transientError = false;
			} catch (IOException e) {
				// Out-of-memory and disk-full failures are recognised only by text in the
				// exception message. They are given the out-of-space subject.
				if ((e.getMessage() != null ? e.getMessage() : "").contains("Out of memory") || 
						(e.getMessage() != null ? e.getMessage() : "").contains("No space left on device")) {
					errorMessage = AppUtils.getFormattedString(R.string.outOfSpaceMessage);
					errorSubject = R.string.outOfSpaceSubject;
					transientError = false;
				} else {
					errorMessage = AppUtils.getFormattedString(R.string.connectionErrorUnknownMessage, "IOException: " + e.getMessage());
				}
			} catch (Exception e) {
				if ((e.getMessage() != null ? e.getMessage() : "").contains("No space left on device")) {
					errorMessage = AppUtils.getFormattedString(R.string.outOfSpaceMessage); 
					errorSubject = R.string.outOfSpaceSubject;
					transientError = false;
				} else {
					// Any other unexpected exception ends the download at once, with no retry and
					// no alert.
					this.listener.logException(e);
					return false;
				}
			} finally {
				// The finally block also runs on the returns inside try, so the connection and
				// streams are released on every path.
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				try {
					if (fileOutput != null) {
						fileOutput.close();
					}
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (IOException e) {
					AppUtils.logVerbose("Close failed: " + e.getMessage());
				}
			}

			// Only caught exceptions set errorMessage. The first attempt sleeps 4 seconds on the
			// background thread and retries; the last one shows the alert.
			if (errorMessage != null) {
				if (ii > 0) {
					AppUtils.logVerbose("Failed due to an exception. Will retry in 4 seconds...");
					SystemClock.sleep(4000);
				} else {
					AppUtils.logVerbose("Failed due to an exception: " + errorMessage + ". Out of retries.");
					this.listener.showAlertMessage(errorSubject, errorMessage, false, transientError);
				}
			}
		}

		// This is reached only when the final attempt ended in a caught exception. Marking
		// cancelled makes onPostExecute call onAborted.
		this.cancelled = true;
		return false; 
	}

	@Override
	protected ByteArrayOutputStream doInBackground(DownloadRequest... urls) {
		// Without a network the task aborts before any request is made.
		if (!AppUtils.isNetworkConnected()) {
			this.listener.showAlertResource(R.string.noNetworkConnectionSubject, R.string.noNetworkConnectionMessage, false, false);
			cancelled = true;
			return null;
		}

		ByteArrayOutputStream out = null;
		String tempDir = null;
		
		// Reuse of existing files is only tried when a protocol was given.
		if (protocol != null) {
			tempDir = protocol.directoryPath();
		}
		ArrayList<DownloadRequest> downloadTasks = new ArrayList<>();	

		for (DownloadRequest parameter : urls) {
			if (tempDir != null) { // We check to see if we can reuse the unchanged file from the protocol's directory
				if (this.isCancelled()) {
					cancelled = true;
					return null;
				}
				// A file whose old md5 equals the new hash is not downloaded. If it is already in
				// the same directory and location it is left alone; otherwise it is copied there.
				// If the copy fails, it is downloaded instead.
				if (parameter.oldEntry != null && parameter.oldEntry.md5 != null && parameter.oldEntry.md5.equalsIgnoreCase(parameter.hash)) {
					if (tempDir.equals(parameter.directory) && protocol.storageLocation == this.location) { 
						AppUtils.logVerbose("Skipping copy due to same location: " + parameter.fileName);
						continue;
					} else {
						AppUtils.logVerbose("Copying: " + parameter.fileName);
						try {
							File source = AppUtils.getStorageFile(tempDir + parameter.fileName, protocol.storageLocation);
							File dest = AppUtils.getStorageFile(parameter.directory, this.location);
							FileUtils.copyFileToDirectory(source, dest);
							continue;
						} catch (IOException e) {
							AppUtils.logVerbose("Missing file for copy, downloading instead: " + parameter.fileName);
						}
					}			
				}
			}  
			downloadTasks.add(parameter);
		}

		DownloadRequest tasks[] = downloadTasks.toArray(new DownloadRequest[0]);
		int count = tasks.length;
		int progressBarValue = 0;

		// The total size is only known when every request has a size
		boolean determinate = true;
		// The maximum is known only if every request has a size. For example, sizes 100, 200 and
		// 300 give 600. A single 0 resets the sum, and then each downloadFile sets its own
		// maximum.
		for (DownloadRequest task : tasks) {
			if (task.size == 0) {
				determinate = false;
				progressBarValue = 0;
				break;
			} else {
				progressBarValue +=  task.size;
			}
		}
		if (progressBarValue > 0) {
			this.listener.setProgressMax(progressBarValue);
		}

		progressBarValue = 0;
		boolean error = false;

		for (int ii = 0; ii < count; ii++) {
			// Three values are published here: byte progress, file index and file count. The read
			// loop publishes only one.
			publishProgress(progressBarValue, ii, count);

			if (tasks[ii].fileName == null) { // In memory for downloading.
				this.listener.logInfo("null filename for DownloadFilesTask");
				if (count > 1) {
					this.listener.logError("Expecting buffered output with more than one file."); 
				}
				// A null fileName means the data goes to memory. A new buffer is made for each
				// such request, and only the last one is returned.
				out = new ByteArrayOutputStream(50);
			}

			boolean downloadResult = downloadFile(tasks[ii], out, progressBarValue, !determinate);

			// error stays set once any file fails. Outside debug mode the task stops at the first
			// failure. In debug mode it keeps going but still returns null at the end.
			if (!downloadResult || error) {
				error = true;
			}

			if (error && !AppUtils.isDebugModeActive()) {
				cancelled = true;
			}

			if (cancelled) {
				return null;
			}

			// Progress moves on by each request's declared size, not by the bytes actually read.
			progressBarValue += tasks[ii].size;
		}

		if (error) 	{ 
			cancelled = true; 
			return null;	
		} else {
			return out;
		}
	}

	@Override
	protected void onProgressUpdate(Integer...progress) {
		this.listener.updateProgress(progress);
	}

	// This is called when doInBackground() is finished
	@Override
	protected void onPostExecute(ByteArrayOutputStream result) {
		// This runs on the UI thread. result is null when every file went to disk.
		AppUtils.logVerbose("Failed = " + cancelled);

		if (cancelled) {
			this.listener.onAborted();
		} else {
			this.listener.onDownloadStep(result);
		}
	}
	
	@Override
	protected void onCancelled() {
		// When cancel() is called, AsyncTask runs this method instead of onPostExecute, so the
		// listener gets no onAborted here.
		AppUtils.logCallerLocation();
	}
}

/*
 * Uploads report files and monitor data to a collector server over HTTP PUT requests with a query
 * string that identifies the reporter. Report files are buffered into batches of at most roughly
 * the upload size limit. Each batch goes through an output stream built by a payload handler,
 * starts with a header entry, and is sent by sendReportData. The files in a batch are deleted only
 * after that batch has been sent. Monitor info is gzip-compressed and sent the same way, while
 * status updates go through invokeUrl with no request body. Every request URL is built by
 * createConnection.
 */
package com.evbetia.collector.client;

import com.evbetia.collector.data.IMonitorPlayerUpdate;
import com.evbetia.collector.data.IReportHeader;
import com.evbetia.collector.data.impl.ReportEntryFactory;
import com.evbetia.collector.transfer.ReportPayloadHandler;
import com.evbetia.collector.transfer.ReporterUrlQuery;
import com.evbetia.collector.transfer.impl.ReportGzipPayloadHandler;
import com.evbetia.util.FSUtil;
import com.evbetia.util.IteratorChain;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

public class ReportCollectorClient
{
	
	/**
	 * Supplies the clock used for file-age checks and for header timestamps, so that a test can
	 * inject a fixed time.
	 */
	public interface ITimeProvider
	{
		long getCurrentTime();
	}
		
	/**
	 * Returns the real wall-clock time in milliseconds.
	 */
	public static class TestTimeProvider implements ITimeProvider
	{
		public long getCurrentTime()
		{
			return System.currentTimeMillis();
		}		
	}
	
	/**
	 * Carries the HTTP status of a non-200 reply. It extends IOException so that it fits the
	 * existing throws clauses.
	 */
	public static class ServerStatusException extends IOException
	{
		public static final long serialVersionUID = 1L;
		public int responseCode = -1;
		public String responseMessage;

		public ServerStatusException(String errorMessage, String responseMessage, int responseCode)
		{
			super(errorMessage);
			this.responseCode = responseCode;
			this.responseMessage = responseMessage; 
		}

		public int getResponseCode()
		{
			return responseCode;
		}
		
		public String getResponseMessage()
		{
			return responseMessage;
		}
	}
	
	/**
	 * Opens connections for createConnection, so the field holding it can be replaced to supply
	 * other connections.
	 */
	public static class ConnectionFactory
	{
		public HttpURLConnection openConnection(String uri) throws IOException
		{
			return (HttpURLConnection)new URL(uri).openConnection();
		}
	}
	
	public ITimeProvider timeProvider;
	/**
	 * 30 days in milliseconds (30 × 86,400,000 = 2,592,000,000). The 30L keeps the product in long
	 * arithmetic, since the result exceeds the int range.
	 */
	public static final long MAX_FILE_AGE = 30L * 24 * 60 * 60 * 1000;
	public static final String MONITOR_SUBMIT_INFO_URI = "monitor/submit/info";
	public static final String MONITOR_UPDATE_STATUS_URI = "monitor/submit/status";
	
	public static final String REPORT_SUBMIT_MEDIA_URI = "report/submit/media";		
	public static String[] MEDIA_REPORT_EXT = {"mpr"};
	/**
	 * 131,072 bytes per request. It is static, so changing it affects every client through
	 * getRequestSizeLimit.
	 */
	public static int UPLOAD_SIZE_LIMIT = 128 * 1024;
	
	public ConnectionFactory connectionFactory = new ConnectionFactory();
	public ReportPayloadHandler compressedPayloadHandler = new ReportGzipPayloadHandler();
	
	public Logger logger = Logger.getLogger(getClass().getName());
	
	public String reporterId;
	/**
	 * Both timeouts are in milliseconds (20 seconds) and are applied to each connection in
	 * createConnection.
	 */
	public int connectionTimeout = 20 * 1000;
	public int readTimeout = 20 * 1000;
	
	
	public ReportCollectorClient(String reporterId)
	{
		this.reporterId = reporterId;
		this.timeProvider = new TestTimeProvider();
	}
	
	public ReportCollectorClient(String reporterId, ITimeProvider timeProvider)
	{
		this.reporterId = reporterId;
		this.timeProvider = timeProvider;
	}
	
	public void uploadMediaReportData(String serverUri, Iterator<File> reportFileList) throws IOException,
		InstantiationException, IllegalAccessException, IllegalArgumentException, 
		InvocationTargetException, NoSuchMethodException, SecurityException 
	{
		uploadReportData(serverUri, REPORT_SUBMIT_MEDIA_URI, reportFileList, compressedPayloadHandler);
	}

	
	/**
	 * The body is always compressed with GZIPOutputStream here, and the handler is used only for
	 * the fmt parameter.
	 */
	public void uploadMonitorInfoData(String serverUri, IMonitorPlayerUpdate infoData) 
		throws IOException
	{
		int limit = getRequestSizeLimit();		
		ByteArrayOutputStream sendData = createOutputBuffer(limit);
		OutputStream dataOuts = new GZIPOutputStream(sendData);
		try 
		{				
			PrintWriter writer = new PrintWriter(dataOuts);
			infoData.writeReportEntry(writer);				
			// Closing the writer also closes the gzip stream and writes its trailer, so this must
			// happen before the buffer is sent. The second close in the finally block has no
			// further effect.
			writer.close();
		}
		finally 
		{
			dataOuts.close();		
			sendData.close();
		}
		sendReportData(serverUri, MONITOR_SUBMIT_INFO_URI, sendData, compressedPayloadHandler);				
	}	
	
	/**
	 * Returns "monitor.info.request" only when the server answers 409 Conflict. Any other non-200
	 * status is swallowed and gives null, the same as success. Network errors propagate as
	 * IOException.
	 */
	public String updateMonitorStatus(String serverUri, String statusJson) 
		throws IOException
	{
		String queryString = "status=" + URLEncoder.encode(statusJson, "UTF-8");
		try
		{
			invokeUrl(serverUri, MONITOR_UPDATE_STATUS_URI, queryString);
		}
		catch (ServerStatusException ex)
		{
			if (ex.getResponseCode() == HttpURLConnection.HTTP_CONFLICT)
				return "monitor.info.request";				
		}
		return null;
	}	

	
	/**
	 * Files older than MAX_FILE_AGE are deleted without being sent, and files larger than the
	 * limit are split. The rest are batched and sent, and each sent batch is deleted after
	 * sendReportData returns. An exception during a send leaves the files of the unsent batch on
	 * disk.
	 */
	public void uploadReportData(String serverUri, String uri, 
			Iterator<File> reportFileList, ReportPayloadHandler payloadHandler) 
		throws IOException, InstantiationException, IllegalAccessException, IllegalArgumentException, 
		InvocationTargetException, NoSuchMethodException, SecurityException
	{
		if (isLogDebug())
			logDebug("uploading report data to " + serverUri);		
		int limit = getRequestSizeLimit();		
		ByteArrayOutputStream sendData = createOutputBuffer(limit);										
		List<File> uploadedFiles = new ArrayList<File>();
				
		// The handler's stream class needs a public constructor taking one OutputStream; otherwise
		// NoSuchMethodException is thrown.
		Class outputStreamClass = payloadHandler.getOutputStream();
		OutputStream dataOuts = (OutputStream)outputStreamClass.getConstructor(
				new Class[] {OutputStream.class}).newInstance(new Object[] {sendData});						
		writeReportHeader(dataOuts);								
		// The count starts at the header bytes already in the buffer, so the first file is
		// measured against the space that remains.
		long batchSize = sendData.size();
		long currFileSize;
		long age;
		boolean hasFiles = false;		
		
		while (reportFileList.hasNext()) 
		{
			File fr = reportFileList.next();
			if (isLogDebug())
				logDebug("processing report file " + fr);
			
			age = timeProvider.getCurrentTime() - fr.lastModified(); 
			if (age > MAX_FILE_AGE && age < MAX_FILE_AGE * 24) 
			{
				// delete report files older than 30 days, unless the age exceeds 720 days
				if (isLogDebug())
					logDebug("report file is older than 30 days, deleting: " + fr);					
				FSUtil.deleteFiles(fr);
				continue;
			}						
			
			if (fr.length() > limit) 
			{	// split large files and queue the parts for upload
				if (isLogDebug())
					logDebug("report file size exceeds chunk limit, splitting");					
				try 
				{					
					// The parts are chained after the remaining files, so they are processed later
					// in this same loop.
					reportFileList = new IteratorChain<File>(reportFileList, splitFile(fr, limit));
				}
				catch (Exception ex) 
				{
					logError("file is too large and split has failed, trying to delete; " + fr.getAbsolutePath());
					FSUtil.deleteFiles(fr);
					continue;
				}
			}
			else 
			{
				// A gzip stream is measured by its estimated compressed size, so batches are
				// filled close to the limit in bytes actually sent. Otherwise the raw file length
				// is used.
				if (dataOuts instanceof GZIPOutputStream)
					currFileSize = FSUtil.estimateZippedFileSize(fr);
				else
					currFileSize = fr.length();
				// The batch is sent before adding a file that would overflow it. For example, with
				// the limit at 131,072, a batchSize of 100,000 and an estimate of 40,000 give
				// 140,000, so the batch is sent first. The batchSize > 0 check never sends an
				// empty batch.
				if (batchSize + currFileSize > limit && batchSize > 0) 
				{					
					if (isLogDebug())
						logDebug("uploading buffered chunk");						
					dataOuts.close();
					sendReportData(serverUri, uri, sendData, payloadHandler);
					batchSize = 0;
					if (isLogDebug())
						logDebug("upload successfull, deleting uploaded files: " + uploadedFiles);
					FSUtil.deleteFiles(uploadedFiles);
					uploadedFiles.clear();		
					// Clearing the buffer keeps its capacity. A fresh stream and header are then
					// written for the next batch, but batchSize restarts at 0 without counting
					// them.
					sendData.reset();
					dataOuts = (OutputStream)outputStreamClass.getConstructor(
							new Class[] {OutputStream.class}).newInstance(new Object[] {sendData});						
					writeReportHeader(dataOuts);
				}					
				hasFiles = true;
				if (isLogDebug())
					logDebug("buffering file " + fr);
				copy(fr, dataOuts);		
				batchSize += currFileSize;
				uploadedFiles.add(fr);
			}
		}
				
		// hasFiles stops a request that would hold only a header when every file was deleted or
		// split.
		if (sendData.size() > 0 && hasFiles) 
		{
			if (isLogDebug())
				logDebug("uploading buffered chunk");									
			dataOuts.close();
			sendReportData(serverUri, uri, sendData, payloadHandler);			
			if (isLogDebug())
				logDebug("upload successfull, deleting uploaded files: " + uploadedFiles);						
			FSUtil.deleteFiles(uploadedFiles);
		}
		if (isLogDebug())
		{
			if (hasFiles)
				logDebug("finished uploading");
			else
				logDebug("no files to upload");
		}
	}
	
	public void writeReportHeader(OutputStream out) throws IOException
	{
		IReportHeader hdr = ReportEntryFactory.getDefault().createHeaderEntry(
				timeProvider.getCurrentTime(), reporterId);
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
		hdr.writeReportEntry(pw);					
		// The writer is flushed rather than closed, so the wrapped stream stays open for the file
		// contents that follow.
		pw.flush();
	}

	/**
	 * Any failure, including a non-200 status, is rethrown as an IOException naming the URL. A
	 * ServerStatusException therefore reaches callers only as the cause.
	 */
	public void sendReportData(String serverUri, String queryUri, ByteArrayOutputStream sendData, 
			ReportPayloadHandler payloadHandler) throws IOException 
	{
		HttpURLConnection hurlc = null;
		OutputStream hos = null;
		BufferedReader hbr = null;
		
		String connType = payloadHandler.getType().name();
		hurlc = createConnection(serverUri, queryUri, "fmt=" + connType);						
		try 
		{
			hurlc.setRequestProperty("Content-Length", Long.toString(sendData.size()));
			hurlc.setRequestProperty("Content-Type", "application/octet-stream");
			
			if (isLogDebug())
				logDebug("sending " + sendData.size() + " bytes " + 
						" as " + payloadHandler.getContentType() + " (" + payloadHandler.getContentEncoding() + ")");			
			if (isLogDebug())
				logDebug("connecting to " + serverUri + "/" + queryUri);			
			hurlc.connect();
			hos = hurlc.getOutputStream();
			if (isLogDebug())
				logDebug("connected");
			
			sendData.writeTo(hos);
            // The status is read only after the whole body has been written to the connection.
            if (hurlc.getResponseCode() != HttpURLConnection.HTTP_OK) 
            {
            	String msg = hurlc.getResponseMessage();            	
            	String errMsg = "error response: " + hurlc.getResponseCode() + " " + 
            			(msg != null ? msg : "");
            	if (isLogDebug())
    				logDebug(errMsg);
                throw new ServerStatusException(errMsg, msg, hurlc.getResponseCode());
            }
            if (isLogDebug())
				logDebug("response 200 ok, sent sucessfully");
		}
		catch (Throwable ex) 
		{
			throw new IOException("error sending to " + hurlc.getURL(), ex);
		} 					
		finally 
		{												
			if (hos != null) 
				try { hos.close(); } catch (Exception ex) {}				
			if (hbr != null) 
				try { hbr.close(); } catch (Exception ex) {}
			hurlc.disconnect();
		}		
	}
	
	/**
	 * Unlike sendReportData, this rethrows ServerStatusException unchanged, so updateMonitorStatus
	 * can inspect the status code.
	 */
	public void invokeUrl(String serverUri, String queryUri, String queryString) throws IOException
	{
		HttpURLConnection hurlc = null;
		InputStream his = null;
				
		hurlc = createConnection(serverUri, queryUri, queryString);						
		try 
		{			
			if (isLogDebug())
				logDebug("invoking update " + queryString);
			if (isLogDebug())
				logDebug("connecting to " + serverUri + "/" + queryUri);			
			hurlc.setDoInput(true);
			hurlc.connect();
			
            if (hurlc.getResponseCode() != HttpURLConnection.HTTP_OK) 
            {
            	String msg = hurlc.getResponseMessage();
            	String errMsg = "error response: " + hurlc.getResponseCode() + " " + 
            			(msg != null ? msg : "");
            	if (isLogDebug())
    				logDebug(errMsg);
                throw new ServerStatusException(errMsg, msg, hurlc.getResponseCode());
            }
            if (isLogDebug())
				logDebug("response 200 ok, sent sucessfully");
		}
		catch (ServerStatusException ex)
		{
			throw ex;
		}
		catch (Throwable ex) 
		{
			throw new IOException("error sending to " + hurlc.getURL(), ex);
		} 					
		finally 
		{												
			if (his != null) 
				try { his.close(); } catch (Exception ex) {}				
			hurlc.disconnect();
		}		
	}	
	
	/**
	 * Builds the URL as serverUri, a '/' when it is missing, then queryUri, "?", queryString and
	 * "&". The reporter parameters are appended last. For example, the base "base" with the status
	 * path gives "base/monitor/submit/status?status=…&" followed by the reporter query.
	 */
	public HttpURLConnection createConnection(String serverUri, String queryUri, String queryString) throws IOException
	{
		HttpURLConnection hurlc = null;
		
		StringBuilder sb = new StringBuilder();
		sb.append(serverUri);
		if (serverUri.endsWith("/") == false) sb.append('/');
		sb.append(queryUri);				
		sb.append("?");
		sb.append(queryString);	
		sb.append("&");
				
		ReporterUrlQuery.toQueryString(reporterId, sb);
					
		hurlc = connectionFactory.openConnection(sb.toString());
		try
		{
			hurlc.setConnectTimeout(connectionTimeout);
			hurlc.setReadTimeout(readTimeout);
			hurlc.setDoOutput(true);			
			hurlc.setUseCaches(false);
			// setRequestMethod can throw a ProtocolException, which is an IOException. The catch
			// below then disconnects before wrapping the error.
			hurlc.setRequestMethod("PUT");					
		}
		catch (IOException ex)
		{
			try { hurlc.disconnect(); } catch (Exception e) {}
			throw new IOException("error creating connection " + serverUri, ex);
		}					
		return hurlc;
	}
	
	public String getReporterId()
	{
		return reporterId;
	}
	
	public void setReporterId(String reporterId)
	{
		this.reporterId = reporterId;
	}
	
	public int getRequestSizeLimit() {
		return UPLOAD_SIZE_LIMIT;
	}

	/**
	 * Only the file stream is closed, and out stays open for later files in the batch.
	 */
	public void copy(File f, OutputStream out) throws IOException {		
		try (FileInputStream fis = new FileInputStream(f)) {
			IOUtils.copy(fis, out);
		}
	}

	public Iterator<File> splitFile(File file, int limit) throws IOException {		
		return FSUtil.splitTextFile(file, limit, true);
	}

	/**
	 * The limit is only the initial capacity, and the buffer grows past it when a batch is larger.
	 */
	public ByteArrayOutputStream createOutputBuffer(int limit) {
		return new ByteArrayOutputStream(limit);		
	}
	
	/**
	 * Callers check this before building debug strings, so the concatenation is skipped when FINE
	 * logging is off.
	 */
	public boolean isLogDebug()
	{
		return logger.isLoggable(Level.FINE);
	}
	
	public void logDebug(String msg)
	{
		logger.fine(msg);
	}
	
	public void logError(String msg)
	{
		logger.warning(msg);
	}
	
	public void logError(String msg, Exception err)
	{
		logger.log(Level.WARNING, msg, err);
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}
}

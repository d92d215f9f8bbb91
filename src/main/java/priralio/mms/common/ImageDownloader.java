package priralio.mms.common;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import priralio.mms.common.mime.MimeUtil;
import priralio.mms.main.MMSMain;

import yoyozo.template.InnerMsg;
import yoyozo.util.Timex;

/**
 * Downloads the images that a message names by URL into <home>/download/<yyyyMMdd>/, naming each
 * <msgkey>_<index>.<extension> with the extension of the response's content type. Downloaded URLs
 * are cached in M.mHtUrlImg, so a URL is fetched once while its file lasts.
 */
public class ImageDownloader extends InnerMsg 
{
	MMSMain		M			= null;
	MimeUtil	mMimeUtil	= new MimeUtil();

	public ImageDownloader (MMSMain m) 
	{
		M = m;
		mMimeUtil.load(M.mHomeDir + "/conf/mms/mime.xml");
	}

	File downloadDir () 
	{
		return new File(M.mHomeDir, "download");
	}

	/** The local path of the image, or null with getErrMsg() on failure. */
	public String downloadFromUrl (URL url, String msgkey, String index) 
	{
		synchronized (M.mHtUrlImg) 
		{
			String cached = M.mHtUrlImg.get(url);
			if (cached != null && new File(cached).isFile()) return cached;
		}
		HttpURLConnection conn = null;
		try 
		{
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != 200) 
			{
				setErrMsg("http status=[" + conn.getResponseCode() + "] url=[" + url + "]");
				return null;
			}
			String mime = conn.getContentType();
			String ext = mMimeUtil.extension(mime == null ? null : mime.split(";")[0].trim());
			if (ext == null) 
			{
				setErrMsg("unknown content type=[" + mime + "] url=[" + url + "]");
				return null;
			}
			File dir = new File(downloadDir(), Timex.toFormat("yyyyMMdd"));
			dir.mkdirs();
			File file = new File(dir, msgkey + "_" + index + "." + ext);
			try (InputStream in = conn.getInputStream()) 
			{
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			synchronized (M.mHtUrlImg) 
			{
				M.mHtUrlImg.put(url, file.getPath());
			}
			return file.getPath();
		} 
		catch (Exception e) 
		{
			setErrMsg("can't download url=[" + url + "] " + e.getMessage());
			return null;
		} 
		finally 
		{
			if (conn != null) conn.disconnect();
		}
	}

	/** 0 when the cache had grown past cache_count and was emptied, 1 otherwise. */
	public int clearHtUrlImg (int cache_count) 
	{
		synchronized (M.mHtUrlImg) 
		{
			if (cache_count < 1 || M.mHtUrlImg.size() <= cache_count) return 1;
			M.mHtUrlImg.clear();
			return 0;
		}
	}

	/** Deletes the downloads of that day (yyyyMMdd) and before: how many files went, -1 on error. */
	public int deleteImageFiles (String yyyyMMdd) 
	{
		int count = 0;
		try 
		{
			File[] days = downloadDir().listFiles();
			for (int i = 0; days != null && i < days.length; i++) 
			{
				if (days[i].getName().compareTo(yyyyMMdd) > 0) continue;
				File[] files = days[i].listFiles();
				for (int j = 0; files != null && j < files.length; j++) 
				{
					if (files[j].delete()) count++;
				}
				days[i].delete();
			}
			return count;
		} 
		catch (Exception e) 
		{
			setErrMsg(e.getMessage());
			return -1;
		}
	}
}

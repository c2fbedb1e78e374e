/*
 * Performs one-time JMF setup: it points the JMF cache directory at the data directory, tries to
 * move the DirectAudio renderer to the front of the renderer list, and runs whichever capture
 * auto-detect classes can be loaded. Every failure is swallowed. init() runs this only while
 * jmf.properties.orig is absent, and the constructor makes that copy last, so a failed copy makes
 * the next start run detection again.
 */
package pexit.phone;

import com.sun.media.ExclusiveUse;
import com.sun.media.util.Registry;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.media.Format;
import javax.media.PlugIn;
import javax.media.PlugInManager;
import javax.media.Renderer;
import javax.media.format.AudioFormat;

import pexit.Main;
import pexit.util.FileUtil;

public class Init 
{
	public Init(String path_to_JMF_properties_file)
	{
		Main.status(3, "Initializing audio...");
		updateTemp(Main.getData());
		detectDirectAudio();
		detectS8DirectAudio();
		detectCaptureDevices();
		try
		{
			FileUtil.copy(path_to_JMF_properties_file, path_to_JMF_properties_file + ".orig");
		}
		catch (IOException e)
		{
		}
		
		Main.status(3, "Audio Initialized");
	}
	
	public static void init()
	{
		String path = Main.getHome() + "jre" + File.separator +
			"lib" + File.separator + "jmf.properties";
		if (!new File(path + ".orig").exists())
		{
			new Init(path);
		}
	}
	
	private void updateTemp(String dir)
	{
		Registry pMgr = new Registry();
		try
		{
			pMgr.set("secure.cacheDir", dir);
			pMgr.commit();
		}
		catch (Exception ex)
		{
		}
	}

	private void detectCaptureDevices()
	{
		Class DSClass = null;
		try
		{
			// ThreadDeath is rethrown so a stopped thread still ends; any other failure leaves the
			// probe skipped, because the null Class then throws inside the next try.
			DSClass = Class.forName("DirectSoundAuto", true, ClassLoader.getSystemClassLoader());
		}
		catch (ThreadDeath td)
		{
			throw td;
		}
		catch (Throwable t)
		{
		}

		try
		{
			DSClass.newInstance();
		}
		catch (ThreadDeath td)
		{
			throw td;
		}
		catch (Throwable t)
		{
		}

		Class JSClass = null;
		try
		{
			JSClass = Class.forName("JavaSoundAuto", true, ClassLoader.getSystemClassLoader());
		}
		catch (ThreadDeath td)
		{
			throw td;
		}
		catch (Throwable t)
		{
		}

		try
		{
			JSClass.newInstance();
		}
		catch (ThreadDeath td)
		{
			throw td;
		}
		catch (Throwable t)
		{
		}

		Class VFWClass = null;
		Class SunVideoClass = null;
		Class SunVideoPlusClass = null;
		Class V4LClass = null;

		// Video probes go in order of preference: VFW, then SunVideo and SunVideoPlus, then V4L
		// only if neither VFW nor SunVideo loaded.
		try
		{
			VFWClass = Class.forName("VFWAuto", true, ClassLoader.getSystemClassLoader());
		}
		catch (Exception e)
		{
		}
		if (VFWClass == null)
		{
			try
			{
				SunVideoClass = Class.forName("SunVideoAuto", true, ClassLoader.getSystemClassLoader());
			}
			catch (Exception cnfe)
			{
			}
			try
			{
				SunVideoPlusClass = Class.forName("SunVideoPlusAuto", true, ClassLoader.getSystemClassLoader());
			}
			catch (Exception cnfe)
			{
			}
		}
		if (VFWClass == null && SunVideoClass == null)
		{
			try
			{
				V4LClass = Class.forName("V4LAuto", true, ClassLoader.getSystemClassLoader());
			}
			catch (Exception cnfe)
			{
			}
		}

		try
		{
			if (VFWClass != null)
				VFWClass.newInstance();
			else if (SunVideoClass != null)
				SunVideoClass.newInstance();
			else if (V4LClass != null)
				V4LClass.newInstance();
			else
				return;
			// SunVideoPlusAuto is instantiated only after one primary video probe ran; with none,
			// the return skips it.
			if (SunVideoPlusClass != null)
				SunVideoPlusClass.newInstance();
		}
		catch (ThreadDeath td)
		{
			throw td;
		}
		catch (Throwable t)
		{
		}

	}

	private void detectDirectAudio()
	{
		Renderer pr = null;
		int trackCount = 4; // PlugInManager.RENDERER

		String renderer = "com.sun.media.renderer.audio.DirectAudioRenderer";

		try
		{
			// Both classes must load before the renderer is touched; if either is missing, the
			// method returns without changing the plugin list.
			Class.forName("VFWAuto", true, ClassLoader.getSystemClassLoader());
			Class.forName("com.sun.media.protocol.dsound.DSound", true, ClassLoader.getSystemClassLoader());
			pr = (Renderer)Class.forName(renderer, true, ClassLoader.getSystemClassLoader()).newInstance();
		}
		catch (Throwable t)
		{
			return;
		}

		try
		{
			Format inputFormats[] = new AudioFormat[]{
				new AudioFormat(AudioFormat.LINEAR,
								44100,
								16,
				2)};
			// The renderer is opened with 44.1 kHz 16-bit stereo input before its supported
			// formats are read for registration.
			pr.setInputFormat(inputFormats[0]);
			((PlugIn)pr).open();
			PlugInManager.addPlugIn(
				renderer,
				pr.getSupportedInputFormats(),
				new Format[0],
				trackCount);
			Vector plugins = PlugInManager.getPlugInList(null, null, trackCount);
			int len = plugins.size();
			// The renderer is moved to the front and the list committed only when it ended up
			// last; an entry already elsewhere stays where it is.
			if (plugins.elementAt(len - 1).equals(
							renderer))
			{
				plugins.removeElementAt(len - 1);
				plugins.insertElementAt(renderer, 0);
				PlugInManager.setPlugInList(plugins, trackCount);
				PlugInManager.commit();
			}
			((PlugIn)pr).close();
		}
		catch (Throwable throwable0)
		{
		}
	}

	private void detectS8DirectAudio()
	{
		Renderer pr = null;
		int trackCount = 4; // PlugInManager.RENDERER

		String renderer = "com.sun.media.renderer.audio.DirectAudioRenderer";

		try
		{
			Class.forName("SunVideoAuto", true, ClassLoader.getSystemClassLoader());
			pr = (Renderer)Class.forName(renderer, true, ClassLoader.getSystemClassLoader()).newInstance();

			// Only a non-exclusive renderer already in the list is moved to position 0; if it is
			// absent, nothing is committed.
			if (pr instanceof ExclusiveUse &&
					!((ExclusiveUse)pr).isExclusive())
			{
				Vector plugins = PlugInManager.getPlugInList(null, null, trackCount);
				int nPlugins = plugins.size();
				boolean modified = false;
				for (int i = 0; i < nPlugins; i++)
				{
					if (((String)plugins.elementAt(i)).equals(renderer))
					{
						modified = true;
						plugins.removeElementAt(i);
						break;
					}
				}
				if (modified)
				{
					plugins.insertElementAt(renderer, 0);
					PlugInManager.setPlugInList(plugins, trackCount);
					PlugInManager.commit();
				}
			}
		}
		catch (Throwable t)
		{
		}
	}
}

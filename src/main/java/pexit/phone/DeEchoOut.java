/*
 * Passes 8-bit linear audio buffers through unchanged as a JMF Effect and, in process, hands each
 * outgoing buffer to the paired DeEchoIn so it can learn and later cancel the echo. setDeEchoIn
 * must be called before the first process. DeEchoIn subclasses this to reuse the format handling
 * and buffer helpers.
 */
package pexit.phone;

import javax.media.Buffer;
import javax.media.Control;
import javax.media.Effect;
import javax.media.Format;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

public class DeEchoOut implements Effect
{
	private Format[] supportedInputFormats = {new AudioFormat(AudioFormat.LINEAR, -1d,
			8, -1, 1, 1,
			8, -1d, Format.byteArray)};
	private Format[] supportedOutputFormats = {new AudioFormat(AudioFormat.LINEAR, -1d,
			8, -1, 1, 1,
			8, -1d, Format.byteArray)};
	protected AudioFormat outputFormat;
	private AudioFormat inputFormat;
	private DeEchoIn in;
	
	public DeEchoOut()
	{}
	
	public void open() throws ResourceUnavailableException
	{}
	
	public void close()
	{}
	
	public void reset()
	{}
	
	public Object[] getControls()
	{
		return new Control[0];
	}
	
	/**
	 * getControls returns an empty array here, so this returns null for every name, including one
	 * that fails to resolve.
	 */
	public Object getControl(String s)
	{
		try{
			Class cls = Class.forName(s);
			Object cs[] = getControls();
			for (int i = 0; i < cs.length; i++)
				if (cls.isInstance(cs[i]))
					return cs[i];
			return null;
		}
		catch(Exception exception)
		{
			return null;
		}
	}

	public Format setInputFormat(Format format)
	{
		inputFormat = (AudioFormat)format;
		return format;
	}
	
	public Format setOutputFormat(Format format)
	{
		outputFormat = (AudioFormat)format;
		return outputFormat;
	}

	protected Format getInputFormat()
	{
		return inputFormat;
	}

	protected Format getOutputFormat()
	{
		return outputFormat;
	}

	public Format[] getSupportedInputFormats()
	{
		return supportedInputFormats;
	}
	
	/**
	 * Only AudioFormats matching the 8-bit input pattern are accepted; any other format gets an
	 * empty array.
	 */
	public Format[] getSupportedOutputFormats(Format format)
	{
		if(!(format instanceof AudioFormat))
			return new Format[0];
		AudioFormat audioformat = (AudioFormat)format;
		if(!audioformat.matches(supportedInputFormats[0]))
			return new Format[0];
		// The advertised output is 8-bit, with the input's rate and channels.
		AudioFormat audioformat1 = new AudioFormat(AudioFormat.LINEAR,
				audioformat.getSampleRate(), 8, audioformat.getChannels(),
				1, 1,
				8, -1D, Format.byteArray);
		return (new Format[] {
			audioformat1
		});
	}
	
	public String getName() { return "DeEchoOut"; }
	
	public void setDeEchoIn(DeEchoIn in) { this.in = in; }
	
	public int process(Buffer inBuffer, Buffer outBuffer)
	{
		copyInToOut(inBuffer, outBuffer);
		in.processOutgoing(inBuffer, outBuffer);
		return BUFFER_PROCESSED_OK;
	}

	void copyInToOut(Buffer inBuffer, Buffer outBuffer)
	{
		int off = inBuffer.getOffset();
		int l = inBuffer.getLength();
		// The output keeps the input's offset, so the output array must hold offset + length
		// bytes.
		int off2 = inBuffer.getOffset();

		byte[] inData = (byte[])inBuffer.getData();
		byte[] outData = validateByteArraySize(outBuffer, off2 + l);

		outBuffer.setFormat(outputFormat);
		outBuffer.setOffset(off2);
		outBuffer.setLength(l);

		System.arraycopy(inData, off, outData, off2, l);
	}

	/**
	 * Reuses the buffer's byte array when it is at least newSize long; otherwise a new array of
	 * that size is installed in the buffer.
	 */
	byte[] validateByteArraySize(Buffer buffer, int newSize)
	{
		Object object = buffer.getData();
		byte buff[];
		if(object instanceof byte[])
		{
			buff = (byte[])object;
			if(buff.length >= newSize)
				return buff;
		}
		buff = new byte[newSize];
		buffer.setData(buff);
		return buff;
	}
}

/*
 * Cancels an echo of outgoing audio from the incoming 8-bit stream in stages held in state. In
 * stage 1, processOutgoing fills match with outgoing bytes. In stage 2, process captures an
 * incoming window starting offset - range bytes later and slides match over it to find the delay
 * and gain with the least squared difference. From stage 3, outgoing bytes scaled by that gain
 * fill the oldOutData ring. Once the ring wraps, process subtracts them from incoming bytes, which
 * until then pass through unchanged.
 */
package pexit.phone;

import javax.media.Buffer;

public class DeEchoIn extends DeEchoOut 
{
	protected static final int BPS = 8000;
	private static final int MATCH_LENGTH = 16000; // two seconds
	private static final int MAX_BUFFER_LEN = BPS * 5; // five seconds

	private byte[] match;
	private int matchWrt;
	private int sqrtMatchSS, matchSS;
	private byte[] inData;
	private int inWrt;

	private int scaleN = 50;
	private int scaleD = 100;
	private int offset = BPS / 2;
	private int range = BPS / 2;
	
	private byte[] oldOutData;
	private int oldOutRd;
	private int oldOutWrt;
	/**
	 * Static, so every DeEchoIn instance shares one stage.
	 */
	private static int state;
	
	public String getName(){return "DeEchoIn";}
	
	public void start()
	{
		setMatchLength(MATCH_LENGTH);
	}
	
	public void addToMatchSignal(Buffer inBuffer)
	{
		processed = 0;
		int l = inBuffer.getLength();
		int off = inBuffer.getOffset();
		byte[] inData = (byte[])inBuffer.getData();
		int toCpy = Math.min(match.length - matchWrt, l);
		System.arraycopy(inData, off, match, matchWrt, toCpy);
		// The root is taken here from the previous fill's matchSS, and again below once matchSS
		// is recomputed.
		sqrtMatchSS = (int)Math.sqrt(matchSS);
		matchWrt += toCpy;
		if (matchWrt >= match.length)
		{
			matchSS = sumSq(match, 0, match.length);
			sqrtMatchSS = (int)Math.sqrt(matchSS);
			state = 2;//END II STEP - STARTING II
		}
	}
	

	private int processed = 0;
	
	/**
	 * The argument is used as a byte count: at 8000 one-byte samples a second, 16000 is two
	 * seconds.
	 */
	public void setMatchLength(int msec)
	{
		match = new byte[msec];
		matchWrt = 0;
		inData = new byte[(range * 2) + msec];
		state = 1;//START II STEP - ADDING TO SIGNAL
	}
	
	public void setMatchScale(int s)
	{
		scaleN = s;
		scaleD = 100;
	}
	
	public int getMatchScale()
	{
		return (scaleN * 100 / scaleD);
	}
	
	public void setEchoOffset(int o)
	{
		offset = o;
	}
	
	public int getEchoOffset()
	{
		return offset;
	}
	
	public void setEchoRange(int r)
	{
		range = r;
	}
	
	public int process(Buffer inBuffer, Buffer outBuffer)
	{
		if (state > 3)
		{
			return deEcho(inBuffer, outBuffer);
		}
		copyInToOut(inBuffer, outBuffer);
		//Used to collect signal data for scaling.
		if (state == 2)//STARTING II
		{
			byte[] inData = (byte[])inBuffer.getData();
			int l = inBuffer.getLength();
			int off = inBuffer.getOffset();
			processed += l;

			if (processed < offset - range)
			{
				return BUFFER_PROCESSED_OK;
			}
			else
			{
				//offset into inData
				int inOff = offset - range - (processed - l);
				if (inOff > 0)
				{
					off += inOff;
					l -= inOff;
				}
				int toCpy = Math.min(l, this.inData.length - inWrt);
				System.arraycopy(inData, off, this.inData, inWrt, toCpy);
				inWrt += toCpy;
				if (inWrt >= this.inData.length)
				{
					// With the defaults (offset 4000, range 4000, match 16000 bytes), inData holds
					// 24000 bytes and candidates i = 0..7999 compare match with
					// inData[i..i+15999]; the best i plus offset - range (here 0) becomes the new
					// offset.
					int ss = sumSq(this.inData, 0, match.length);
					int minDiff = Integer.MAX_VALUE;
					int index = -1;

					int sN = scaleN;
					int sD = scaleD;
					for (int i = 0; i < range * 2; i++)
					{
						int sN2, sD2;
						// When the window is quieter than match, match is scaled by the ratio of
						// root energies, e.g. ss 250000 against matchSS 1000000 gives 500/1000;
						// otherwise the stored scale is used.
						if (ss < matchSS && ss > 1)
						{
							sN2 = (int)Math.sqrt(ss);
							sD2 = sqrtMatchSS;
						}
						else
						{
							sN2 = scaleN;
							sD2 = scaleD;
						}
						int s = sumSqDiff(match, 0, sN2, sD2, this.inData, i, match.length);
						if (s < minDiff)
						{
							minDiff = s;
							index = i;
							sN = sN2;
							sD = sD2;
						}
						// Slides the window's sum of squares by one byte; the highest index read
						// is 2 * range + match.length - 1, the last byte of inData.
						ss -= (this.inData[i] & 0xff) * (this.inData[i] & 0xff);
						ss += (this.inData[i + match.length] & 0xff) * (this.inData[i + match.length] & 0xff);
					}
					offset = index + (offset - range);
					scaleN = sN;
					scaleD = sD;

					this.inData = null;

					oldOutData = new byte[offset + MAX_BUFFER_LEN];
					state = 3;//END II, START DE-ECHO
				}
			}
		}

		return BUFFER_PROCESSED_OK;
	}
	
	void processOutgoing(Buffer inBuffer, Buffer outBuffer)
	{
		//Collecting out data for de-echoing
		if (state == 1)//ADDING TO SIGNAL
		{
			addToMatchSignal(inBuffer);
		}
		if (state >= 3)
		{
			addToOld(inBuffer);
		}
	}
	
	public void addToOld(Buffer outBuffer)
	{
		int off = outBuffer.getOffset();
		int toCpy = outBuffer.getLength();
		int rep = Math.min(toCpy, oldOutData.length - oldOutWrt);
		toCpy -= rep;
		byte[] outData = (byte[])outBuffer.getData();
		int l = rep + off;
		for (; off < l; off++)
		{
			// Stores the unsigned sample times the found gain, e.g. 200 * 50 / 100 = 100, so
			// deEcho can subtract it directly.
			oldOutData[oldOutWrt++] = (byte)((outData[off] & 0xff) * scaleN / scaleD);
		}
		if (toCpy <= 0)
		{
			return;
		}
		oldOutWrt = 0;
		l = toCpy + off;
		for (; off < l; off++)
		{
			oldOutData[oldOutWrt++] = (byte) ((outData[off] & 0xff) * scaleN / scaleD);
		}
		// Subtraction in process starts only after the ring has been filled once and wrapped;
		// deEcho then reads from index 0.
		state = 4;//START PROCESSING
	}
	
	private int deEcho(Buffer inBuffer, Buffer outBuffer)
	{
		int l = inBuffer.getLength();
		int off = inBuffer.getOffset();
		byte[] outData = (byte[])inBuffer.getData();

		int off3 = inBuffer.getOffset();
		byte[] inData = validateByteArraySize(outBuffer, off3 + l);
		outBuffer.setFormat(super.outputFormat);
		outBuffer.setOffset(off3);
		outBuffer.setLength(l);
		int toCpy = Math.min(l, oldOutData.length - oldOutRd);
		int rep = l - toCpy;
		l = toCpy + off;
		
		for (; off < l; off++)
		{
			inData[off3++] = (byte)(outData[off] - oldOutData[oldOutRd++]);
		}
		if (rep <=0)
			return BUFFER_PROCESSED_OK;
		oldOutRd = 0;
		l = rep + off;
		
		for (; off < l; off++)
		{
			inData[off3++] = (byte)(outData[off] - oldOutData[oldOutRd++]);
		}
		return BUFFER_PROCESSED_OK;
	}
	
	private int sumSq(byte[] arr, int off, int len)
	{
		// Unsigned bytes give at most 65025 per sample, so 16000 samples sum to at most
		// 1040400000, within int range; sumSqDiff has the same bound.
		int sumSq = 0;
		int to = off + len;
		for (; off < to; off++)
		{
			int val = arr[off] & 0xff;
			sumSq += val * val;
		}
		return sumSq;
	}
	
	private int sumSqDiff(byte[] arr1, int off1, int scaleN, int scaleD, byte[] arr2, int off2, int len)
	{
		int to = off1 + len;
		int diffSS = 0;
		for (; off1 < to; off1++, off2++)
		{
			int diff = ((arr1[off1] & 0xff) * scaleN / scaleD) - (arr2[off2] & 0xff);
			diffSS += diff * diff;
		}
		return diffSS;
	}
}

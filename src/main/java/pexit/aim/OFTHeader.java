/*
 * Holds one OFT2 file-transfer header as public fields and serializes it into a fixed 256-byte
 * block. getOFTHeader fills the fields for a one-file, one-part transfer from a peer record and a
 * cookie. clone makes a shallow copy, and getData writes every field in declaration order at fixed
 * offsets. init hands out the sizes of the six byte-array fields, one per call.
 */
package pexit.aim;

import pexit.Bytes;
import pexit.DefaultDB;

public class OFTHeader {
	public byte[] magic=new byte[4]; // 0x4
	public short hdrlen; // size of struct // 0x2
	public short hdrtype; // 0x2
	public byte[] bcookie=new byte[8]; // 0x8
	public short encrypt; // 0x2
	public short compress; // 0x2
	public short totfiles; // 0x2
	public short filesleft; // 0x2
	public short totparts; // 0x2
	public short partsleft; // 0x2
	public int totsize; // 0x4
	public int size; // 0x4
	public int modtime; // 0x4
	public int checksum; // 0x4
	public int rfrcsum; // 0x4
	public int rfsize; // 0x4
	public int cretime; // 0x4
	public int rfcsum; // 0x4
	public int nrecvd; // number of bytes recieved // 0x4
	public int recvcsum; // 0x4
	public byte[] idstring=new byte[32]; // 0x20
	public byte flags; // 0x1
	public byte lnameoffset; // 0x1
	public byte lsizeoffset; // 0x1
	public byte[] dummy=new byte[69]; // 0x45
	public byte[] macfileinfo=new byte[16]; // 0x10
	public short nencode; // 0x2
	public short nlanguage; // 0x2
	public byte[] name=new byte[64]; // zero padded filename // 0x40

	/**
	 * Lengths of magic, bcookie, idstring, dummy, macfileinfo and name, in declaration order.
	 */
	private int[] sectionSizes={4, 8, 32, 69, 16, 64};
	/**
	 * Index of the next sectionSizes entry that init returns.
	 */
	private int state;

	public OFTHeader() {
	}

	/**
	 * Ignores param, returns the next section size and advances state. A seventh call throws
	 * ArrayIndexOutOfBoundsException because there are only six entries.
	 */
	public int init(int param) {
		return sectionSizes[state++];
	}

	/**
	 * peer[8] must hold a file path String and peer[9] a Number giving the file size; both totsize
	 * and size take that value.
	 */
	public static OFTHeader getOFTHeader(int type, Object[] peer, byte[] cook) {
		OFTHeader oft=new OFTHeader();
		String fn=DefaultDB.getFilePart((String)peer[8]);
		int fs=((Number)peer[9]).intValue();

		oft.magic="OFT2".getBytes();
		// 0x0100 is 256, the exact length of the block getData builds.
		oft.hdrlen=(short)0x0100;
		oft.hdrtype=(short)type;
		// The cookie is kept by reference, and getData copies its first 8 bytes, so it needs at
		// least 8.
		oft.bcookie=cook;
		oft.encrypt=0x0000;
		oft.compress=0x0000;
		oft.totfiles=0x0001;
		oft.filesleft=0x0001;
		oft.totparts=0x0001;
		oft.partsleft=0x0001;
		oft.totsize=fs;
		oft.size=fs;
		// The int cast keeps only the low 32 bits of the millisecond clock.
		oft.modtime=(int)System.currentTimeMillis();
		oft.checksum=0xffff0000;
		oft.rfrcsum=0x00000000;
		oft.rfsize=0x00000000;
		oft.cretime=0x00000000;
		oft.rfcsum=0x00000000;
		oft.nrecvd=0;
		oft.recvcsum=0x00000000;
		byte[] bb="OFT_Windows ICBMFT V1.1 32".getBytes();
		byte[] b=new byte[32];
		// The id text goes into a zero-padded 32-byte field.
		System.arraycopy(bb, 0, b, 0, bb.length);
		oft.idstring=b;
		oft.flags=(byte)0x00000020;
		oft.lnameoffset=0;
		oft.lsizeoffset=0;
		oft.dummy=new byte[69];
		oft.macfileinfo=new byte[16];
		oft.nencode=0;
		oft.nlanguage=0;
		b=fn.getBytes();
		bb=new byte[64];
		// The file name is zero-padded to 64 bytes; a name longer than 64 bytes makes arraycopy
		// throw IndexOutOfBoundsException.
		System.arraycopy(b, 0, bb, 0, b.length);
		oft.name=bb;

		return oft;
	}

	/**
	 * Scalars are copied, but every byte array is shared, so writing into an array of one header
	 * changes the other. state is not copied, so init on the copy starts again at the first size.
	 */
	public Object clone() {
		OFTHeader o2=new OFTHeader();

		o2.magic=magic;
		o2.hdrlen=hdrlen;
		o2.hdrtype=hdrtype;
		o2.bcookie=bcookie;
		o2.encrypt=encrypt;
		o2.compress=compress;
		o2.totfiles=totfiles;
		o2.filesleft=filesleft;
		o2.totparts=totparts;
		o2.partsleft=partsleft;
		o2.totsize=totsize;
		o2.size=size;
		o2.modtime=modtime;
		o2.checksum=checksum;
		o2.rfrcsum=rfrcsum;
		o2.rfsize=rfsize;
		o2.cretime=cretime;
		o2.rfcsum=rfcsum;
		o2.nrecvd=nrecvd;
		o2.recvcsum=recvcsum;
		o2.idstring=idstring;
		o2.flags=flags;
		o2.lnameoffset=lnameoffset;
		o2.lsizeoffset=lsizeoffset;
		o2.dummy=dummy;
		o2.macfileinfo=macfileinfo;
		o2.nencode=nencode;
		o2.nlanguage=nlanguage;
		o2.name=name;

		return o2;
	}

	/**
	 * Offsets: magic 0, hdrlen 4, hdrtype 6, bcookie 8, the six shorts 16 to 27, the ten ints 28
	 * to 67, idstring 68, the three single bytes 100 to 102, dummy 103, macfileinfo 172, nencode
	 * 188, nlanguage 190 and name 192 to 255. Only the first 2 or 4 bytes of each AimLib.getBytes
	 * result are copied.
	 */
	public Bytes getData() {
		OFTHeader oft=this;
		byte[] f1=new byte[256];
		int index=0;

		System.arraycopy(oft.magic, 0, f1, index, 4);
		index+=4;
		System.arraycopy(AimLib.getBytes(oft.hdrlen, 16), 0, f1, index, 2);
		index+=2;
		System.arraycopy(AimLib.getBytes(oft.hdrtype, 16), 0, f1, index, 2);
		index+=2;
		System.arraycopy(oft.bcookie, 0, f1, index, 8);
		index+=8;
		System.arraycopy(AimLib.getBytes(oft.encrypt, 16), 0, f1, index, 2);
		index+=2;
		System.arraycopy(AimLib.getBytes(oft.compress, 16), 0, f1, index, 2);
		index+=2;
		System.arraycopy(AimLib.getBytes(oft.totfiles, 16), 0, f1, index, 2);
		index+=2;
		System.arraycopy(AimLib.getBytes(oft.filesleft, 16), 0, f1, index, 2);
		index+=2;
		System.arraycopy(AimLib.getBytes(oft.totparts, 16), 0, f1, index, 2);
		index+=2;
		System.arraycopy(AimLib.getBytes(oft.partsleft, 16), 0, f1, index, 2);
		index+=2;
		System.arraycopy(AimLib.getBytes(oft.totsize, 32), 0, f1, index, 4);
		index+=4;
		System.arraycopy(AimLib.getBytes(oft.size, 32), 0, f1, index, 4);
		index+=4;
		System.arraycopy(AimLib.getBytes(oft.modtime, 32), 0, f1, index, 4);
		index+=4;
		System.arraycopy(AimLib.getBytes(oft.checksum, 32), 0, f1, index, 4);
		index+=4;
		System.arraycopy(AimLib.getBytes(oft.rfrcsum, 32), 0, f1, index, 4);
		index+=4;
		System.arraycopy(AimLib.getBytes(oft.rfsize, 32), 0, f1, index, 4);
		index+=4;
		System.arraycopy(AimLib.getBytes(oft.cretime, 32), 0, f1, index, 4);
		index+=4;
		System.arraycopy(AimLib.getBytes(oft.rfcsum, 32), 0, f1, index, 4);
		index+=4;
		System.arraycopy(AimLib.getBytes(oft.nrecvd, 32), 0, f1, index, 4);
		index+=4;
		System.arraycopy(AimLib.getBytes(oft.recvcsum, 32), 0, f1, index, 4);
		index+=4;
		// This copy and the later array copies use each array's own length, so a larger array
		// makes a later arraycopy throw and a smaller one shifts every following field.
		System.arraycopy(oft.idstring, 0, f1, index, oft.idstring.length);
		index+=oft.idstring.length;
		f1[index++]=oft.flags;
		f1[index++]=lnameoffset;
		f1[index++]=lsizeoffset;
		System.arraycopy(oft.dummy, 0, f1, index, oft.dummy.length);
		index+=oft.dummy.length;
		System.arraycopy(oft.macfileinfo, 0, f1, index, oft.macfileinfo.length);
		index+=oft.macfileinfo.length;
		System.arraycopy(AimLib.getBytes(nencode, 16), 0, f1, index, 2);
		index+=2;
		System.arraycopy(AimLib.getBytes(nlanguage, 16), 0, f1, index, 2);
		index+=2;
		System.arraycopy(oft.name, 0, f1, index, oft.name.length);

		return new Bytes(f1);
	}

}

/*
 * Signed fixed-point arithmetic on long values with a runtime-chosen number of fraction bits,
 * which is 16 after class initialisation. setPrecision rewrites the shared static scale (one,
 * fractionMask, shiftAdjust, the decimal digit count, pi and e), and every other method reads it,
 * so raw values made before a precision change are misread after it. multiply and divide strip
 * signs, shift oversized operands down until they fit, then recombine; sqrt, acos, arcCot, atan2
 * and toDegrees are built on them.
 */
package app.evtanex;

final public class FixedPoint {
	static private int
		fractionBits=24,
		decimalDigits=8;

	static private long
		one=0x1000000L,
		fractionMask=one-1,
		decimalScale=100000000L,
		shiftAdjust=0;

	static private long piRaw=52707178,
		powersOfE[]={ one,45605201,123967790,336979391,916004956 };
	/**
	 * These start at the 24-bit scale; the static initializer after them calls setPrecision(16),
	 * so it must stay below these declarations.
	 */
	static public long pi=piRaw,e=powersOfE[1];

 static { setPrecision(16); }
 
	static private java.util.Random random=new java.util.Random();

	private FixedPoint() {
	}
	/**
	 * decimalDigits becomes the digit count of one: at 16 bits, 65536 gives 5 digits and
	 * decimalScale 100000, which parse uses to size the fraction.
	 */
	static public int setPrecision(int bits) {
		// Out-of-range requests change nothing and report the current digit count.
		if (bits>24||bits<0) {
			return decimalDigits;
		}
		fractionBits=bits;
		one=1<<bits;
		shiftAdjust=24-bits;

		decimalDigits=0;
		decimalScale=1;
		fractionMask=one-1;

		pi=piRaw>>shiftAdjust;
		e=powersOfE[1]>>shiftAdjust;

		long t=one;
		while (t!=0) {
			t/=10;
			decimalDigits++;
			decimalScale*=10;
		}
		return decimalDigits;
	}

	/**
	 * Rounds half away from zero before dropping the fraction bits: at 16 bits 2.5 is 163840, plus
	 * 32768 is 196608, shifted gives 3; -2.5 gives -3.
	 */
	static public long toInt(long arg) {
		if (arg<0) return -(roundAt(-arg,0)>>fractionBits);
		return roundAt(arg,0)>>fractionBits;
	}
	static public long toFixed(long arg) {
		return arg<<fractionBits;
	}

	/**
	 * Reads an optional minus, integer digits and a fraction zero-padded or cut to decimalDigits;
	 * an empty string throws from charAt. At 16 bits "1.5" gives 65536 plus (50001<<16)/100000 =
	 * 32768, so 98304.
	 */
	static public long parse(String stringArg) {
		int
			i=0,
			j=stringArg.indexOf('.');
		String remainder;

		if (stringArg.charAt(i)=='-') i=1;

		if (j>=0) {
			remainder=stringArg.substring(j+1,stringArg.length());
			while (remainder.length()<decimalDigits)
				remainder+="0";
			if (remainder.length()>decimalDigits)
				remainder=remainder.substring(0,decimalDigits);
		} else {
			j=stringArg.length();
			// With no dot this makes the fraction term (-1+1)<<bits, which is zero.
			remainder="-1";
		}
		long value=0;
		if (i!=j) value=Long.parseLong(stringArg.substring(i,j));
		value=(value<<fractionBits)+((Long.parseLong(remainder)+1)<<fractionBits)/decimalScale;
		if (i==1) return -value;
		return value;
	}

	static public long max(long a,long b) { return a>=b?a:b; }

	/**
	 * Only adds half a unit of the requested decimal place, signed like arg; callers truncate
	 * afterwards. With 0 places scale is 10 and half is 5/10.
	 */
	static public long roundAt(long arg,int decimalPlaces) {
		int i;
		long half,scale=10;
		for (i=0;i<decimalPlaces;i++) scale*=10;
		half=divide(toFixed(5),toFixed(scale));
		if (arg<0) half=-half;
		return arg+half;
	}

	/**
	 * Whole-number operands take an exact shortcut; otherwise integer and fraction parts are
	 * multiplied pairwise and summed. At 16 bits 1.5×2.5 gives 131072+16384+32768+65536 = 245760,
	 * i.e. 3.75.
	 */
	static public long multiply(long a,long b) {
		boolean sn=false;
		int nz=fractionBits;
		// Shadows the field: this is the fraction mask, narrowed along with nz when operands are
		// shifted down.
		long one=fractionMask;

		if ((a&one)==0) return (a>>nz)*b;
		if ((b&one)==0) return a*(b>>nz);
		if ((a<0&&b>0)||(a>0&&b<0)) sn=true;
		if (a<0) a=-a;
		if (b<0) b=-b;
		// Halves both operands, dropping a fraction bit each time, until the larger is below
		// 2^(63-nz); the final shift by fractionBits-nz restores the scale.
		while (max(a,b)>=(1L<<(63-nz))) {
			a>>=1;
			b>>=1;
			one>>=1;
			nz--;
		}
		long result=((a>>nz)*(b>>nz)<<nz)+
			((((a&one)*(b&one))>>nz)+
			((a&~one)*(b&one)>>nz))+
			(((a&one)*(b&~one))>>nz)<<(fractionBits-nz);
		// Both operands are non-negative here, so a wrapped product shows up as negative.
		if (result<0) throw new ArithmeticException("Overflow");
		if (sn) return -result;
		return result;
	}

	/**
	 * A zero divisor reaches the integer path and throws ArithmeticException from the long
	 * division.
	 */
	static public long divide(long a,long b) {
		boolean sn=false;
		int nz=fractionBits;
		long result;
		if (b==one) return a;
		if ((b&fractionMask)==0) return a/(b>>nz);
		if ((a<0&&b>0)||(a>0&&b<0)) sn=true;
		if (a<0) a=-a;
		if (b<0) b=-b;
		// Keeps a<<nz within range. At 16 bits 3/1.5 is (196608<<16)/98304 = 131072, i.e. 2.
		while (max(a,b)>=(1L<<(63-nz))) {
			a>>=1;
			b>>=1;
			nz--;
		}
		result=((a<<nz)/b)<<(fractionBits-nz);
		if (sn) return -result;
		return result;
	}
	static public long abs(long arg) {
		if (arg<0) return -arg;
		return arg;
	}

	/**
	 * Newton iteration from the guess (arg+one)/2, averaging last with arg/last each round.
	 */
	static public long sqrtNewton(long arg,int iterations) { /* uses a slow, iterative algorithm */
		long last;
		if (arg<0) throw new ArithmeticException("Bad Input");
		if (arg==0) return 0;
		last=(arg+one)>>1;
		for (int i=0;i<iterations;i++)
			last=((divide(arg,last)+last)>>1);
		if (last<0) throw new ArithmeticException("Overflow");
		return last;
	}
	static public long sqrt(long arg) {
		return sqrtNewton(arg,24);
	}

	static public long acos(long arg) {
		/* throws an ArithmeticException if out of range */
		boolean sn=false;
		long result;

		if (abs(arg)>one) throw new ArithmeticException("Bad Input");
		if (arg<0) sn=true;
		arg=abs(arg);
		// Horner-form polynomial in |arg|; its constants are at 24-bit scale and shifted right by
		// shiftAdjust to the current precision.
		result=multiply(multiply(multiply(multiply((145103>>shiftAdjust),arg)-
			(599880>>shiftAdjust),arg)+(1420468>>shiftAdjust),arg)-
			(3592413>>shiftAdjust),arg)+(26353447>>shiftAdjust);
		result=pi/2-multiply(sqrt(one-arg),result);

		if (sn) return -result;
		return result;
	}

	static public long arcCot(long arg) {
		long sqt=sqrt(one+multiply(arg,arg));
		return acos(divide(arg,sqt));
	}

	/**
	 * Picks by quadrant: b>0 uses arcCot(a/b), b<0 adds to or subtracts from pi using |a/b|, b=0
	 * gives ±pi/2 by the sign of a, and a zero vector throws.
	 */
	static public long atan2(long a,long b) {
		long result=0;
		if (b>0) result=arcCot(divide(a,b));
		else if (b<0) {
			if (a>=0) result=pi-arcCot(abs(divide(a,b)));
			else result=arcCot(abs(divide(a,b)))+pi;
		} else if (b==0&&a==0) throw new ArithmeticException("Bad Input");
		else result=(a>=0?pi:-pi)/2;
		return result;
	}

	public static long toDegrees(long arg) {
		long mul=180;
		return multiply(divide(arg,pi),(mul<<fractionBits));
	}
}

/*
 * Holds elliptic-curve domain parameters (curve, generator G, order, cofactor, seed and an
 * algorithm code) and supplies the prime-field and point arithmetic behind them. ECFieldElement
 * does modular arithmetic for ECPoint, whose affine addition, doubling and scalar multiplication
 * treat (0, 0) as the point at infinity. ECPointProjective does the same work in Jacobian-style
 * coordinates, with Y stored doubled and infinity as (1, 2, 0); affineToProjective and
 * projectiveToAffine convert between the two forms. Encoded points enter through getDecoded, which
 * checks the prefix byte, range and curve equation. ValidationPublicKey additionally requires
 * order·Q to be infinity. The no-argument and (x, y) constructors and validationECPoint fill the
 * parameters from ECNamedCurveTable.
 */
package com.fendetra.uscrypto.params;

import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.util.USCryptoUtil;

import java.math.BigInteger;

/**
 * Fields are package-visible or public and the getters return them as stored, so a holder of any
 * reference, including copies made by the copy constructor, sees and can change the same objects.
 */
public class ECDHParameters implements ASymmCipherParam {
	public ECCurve curve;
	/**
	 * Stays null unless the five-argument constructor supplies an array; getSeed hands back that
	 * same array, not a copy.
	 */
	byte[] seed;
	ECPoint G;
	BigInteger order;
	BigInteger cofactor;
	
	public ECDHParameters() {
		// The curve takes the table's prime, coefficients and order, and the generator's
		// coordinates are wrapped as field elements over the same prime so that point arithmetic
		// reduces modulo it.
		curve = new ECCurve(ECNamedCurveTable.PRIME_P_256R1,ECNamedCurveTable.PRIME_A_256R1,ECNamedCurveTable.PRIME_B_256R1,ECNamedCurveTable.PRIME_N_256R1);
		G = new ECPoint(curve, new ECFieldElement(ECNamedCurveTable.PRIME_P_256R1, ECNamedCurveTable.PRIME_GX_256R1),new ECFieldElement(ECNamedCurveTable.PRIME_P_256R1, ECNamedCurveTable.PRIME_GY_256R1));
		order = ECNamedCurveTable.PRIME_N_256R1;
		cofactor = ECConstants.ONE;
		seed = null;
	}

	/**
	 * Uses the named curve but takes the generator's coordinates from the caller without checking
	 * them; validationECPoint is the routine that runs the public-key checks on such a point.
	 */
	public ECDHParameters(BigInteger x, BigInteger y) {
		curve = new ECCurve(ECNamedCurveTable.PRIME_P_256R1,ECNamedCurveTable.PRIME_A_256R1,ECNamedCurveTable.PRIME_B_256R1,ECNamedCurveTable.PRIME_N_256R1);
		G = new ECPoint(curve, new ECFieldElement(ECNamedCurveTable.PRIME_P_256R1, x),new ECFieldElement(ECNamedCurveTable.PRIME_P_256R1, y));
		order = ECNamedCurveTable.PRIME_N_256R1;
		cofactor = ECConstants.ONE;
		seed = null;
	}

	/**
	 * Copies references only: curve, G, order, cofactor and the seed array are shared with domain,
	 * while the algorithm code and validation parameters start at their defaults instead of being
	 * taken from domain.
	 */
	public ECDHParameters( ECDHParameters domain)
	{
		this.curve = domain.getCurve();
		this.G = domain.getG();
		this.order = domain.getOrder();
		this.cofactor = domain.getCofactor();
		this.seed = domain.getSeed();
	}
	
	/**
	 * Cofactor is fixed at one and seed at null; the curve's own order field is separate from n
	 * and nothing here compares the two.
	 */
	public ECDHParameters(ECCurve curve, ECPoint g, BigInteger n)
    {
		this.curve = curve;
		this.G = g;
 		this.order = n;
		this.cofactor = ECConstants.ONE;
		this.seed = null;
    }

    public ECDHParameters(ECCurve curve, ECPoint G, BigInteger n, BigInteger h)
    {
        this.curve = curve;
        this.G = G;
        this.order = n;
        this.cofactor = h;
        this.seed = null;
    }

    public ECDHParameters(ECCurve curve, ECPoint G, BigInteger n, BigInteger h, byte[] seed)
    {
        this.curve = curve;
        this.G = G;
        this.order = n;
        this.cofactor = h;
        this.seed = seed;
    }
    
    public ECCurve getCurve()
    {
        return curve;
    }

    public ECPoint getG()
    {
        return G;
    }

    public BigInteger getOrder()
    {
        return order;
    }

    public BigInteger getCofactor()
    {
        return cofactor;
    }

    public byte[] getSeed()
    {
        return seed;
    }
		
	private ECDHValidationParameters m_validation = null;
    
    @Override
	public void finalize() {
		if(curve != null) curve = null;
		if(seed != null) seed = null;
		if(G != null) G = null;
		if(order != null) order = null;
		if(cofactor != null) cofactor = null;
	}
	
	public ECDHParameters getParams() {
		return this;
	}

	public ECDHValidationParameters getValidationParameters() {
		return m_validation;
	}

	/**
	 * Reported through getAlgCode; it is zero until setAlgCode is called.
	 */
	private int			m_keyCode = 0x00;
		
	@Override
	public int getAlgCode() {
		return m_keyCode;
	}

	@Override
	public void setAlgCode(int code) {
		m_keyCode = code;		
	}

	/**
	 * Requires 0 <= x, y < p and y² = x³ + a·x + b modulo p; the range test runs first because the
	 * field arithmetic reduces its results, so an unreduced coordinate could otherwise wrap around
	 * and pass.
	 */
	private static boolean isPointOnCurve(ECCurve curve, BigInteger x, BigInteger y) {
		BigInteger p = curve.getP();
		if (x.signum() < 0 || y.signum() < 0 || x.compareTo(p) >= 0 || y.compareTo(p) >= 0) {
			return false;
		}
		ECFieldElement fx = new ECFieldElement(p, x);
		ECFieldElement fy = new ECFieldElement(p, y);
		ECFieldElement right = fx.multiply(fx.square()).add(fx.multiply(curve.getA())).add(curve.getB());
		return fy.square().equals(right);
	}

	/**
	 * Replaces this object's curve, G, order, cofactor and seed with the named curve and the point
	 * (x, y) before testing it, so afterwards G is the tested point whether or not it passed. A
	 * USCryptoException from the check is only printed, and the result then stays false.
	 */
	public boolean validationECPoint(BigInteger x, BigInteger y) {
    	boolean result = false;
		curve = new ECCurve(ECNamedCurveTable.PRIME_P_256R1,ECNamedCurveTable.PRIME_A_256R1,
				            ECNamedCurveTable.PRIME_B_256R1,ECNamedCurveTable.PRIME_N_256R1);
		G = new ECPoint(curve, new ECFieldElement(ECNamedCurveTable.PRIME_P_256R1, x),
				               new ECFieldElement(ECNamedCurveTable.PRIME_P_256R1, y));
		order = ECNamedCurveTable.PRIME_N_256R1;
		cofactor = ECConstants.ONE;
		seed = null;
		try {
			
			result= G.ValidationPublicKey(order);
		} catch(USCryptoException e) {
			e.printStackTrace();
		}
    	return result;
    }
	
	/**
	 * ECCurve Class ( p, a, b, order)
	 */
	public static class ECCurve
	{
		BigInteger p;
		ECFieldElement a;
		ECFieldElement b;
		BigInteger order;
		
		/**
		 * p must be stored before a and b are converted, because bigIntegerToFE reads this.p; an
		 * exception there is only printed and would leave a or b null.
		 */
		public ECCurve(BigInteger p, BigInteger a, BigInteger b, BigInteger order) {
			this.p = p;
			try {
			this.a = bigIntegerToFE(a);
			this.b = bigIntegerToFE(b);
			} catch (USCryptoException e) {
				e.printStackTrace();
			}
			this.order = order;
		}
		
		public BigInteger getP() { return p; }
		public ECFieldElement getA() { return a; }
		public ECFieldElement getB() { return b; }
		public BigInteger getOrder() { return order; }

		/**
		 * Wraps x with this curve's p without reducing it, so equality with reduced results holds
		 * only for x already in [0, p).
		 */
		public final ECFieldElement bigIntegerToFE(BigInteger x) throws USCryptoException {
				
				return new ECFieldElement( p, x);
				
		}
		
		/**
		 * Reads a point by its prefix byte: 0x02 or 0x03 carry only x and y is recovered from the
		 * curve equation, 0x04 carries x and y checked with isPointOnCurve, and any other prefix
		 * throws. An empty array fails at encoded[0] with ArrayIndexOutOfBoundsException instead.
		 */
		public ECPoint getDecoded(byte[] encoded) throws USCryptoException {
	    	ECPoint p = null;
	    	switch (encoded[0]) {
	        case 0x02: // compressed
	        case 0x03: // compressed
	        {
	        	// The prefix's low bit is the parity wanted for y: 0x02 asks for an even y, 0x03
	        	// for an odd one.
	        	int ytilde = (encoded[0] & 1);
	        	byte[] xByte = new byte[encoded.length-1];
	        	USCryptoUtil.USArrayCopy(encoded, 1, xByte, 0, xByte.length);
	        	BigInteger xValue = new BigInteger(1,xByte);
	        	if (xValue.compareTo(this.getP()) >= 0) {
	        		throw new USCryptoException("Invalid point compression");
	        	}
	        	ECFieldElement x = new ECFieldElement(this.getP(), xValue);
	        	// alpha is the right side x³ + a·x + b, whose square root is y; sqrt returns null
	        	// for a non-residue under its p ≡ 3 (mod 4) method, and that is reported as a bad
	        	// compression.
	        	ECFieldElement alpha = x.multiply(x.square()).add(x.multiply(a).add(b));
	        	ECFieldElement beta = alpha.sqrt();
	            if (beta == null) {
	            	throw new USCryptoException("Invalid point compression");
	            }
	            int zeroBit = beta.toBigInteger().testBit(0) ? 1 : 0;
	            // The two roots are beta and p − beta, which have opposite parity for odd p; for
	            // example, with ytilde 1 and an even beta, y becomes p − beta.
	            if (zeroBit == ytilde) {
	            	p = new ECPoint( this, x, beta);
	            } else	{
	            	p = new ECPoint( this,
	            			x,
	            			new ECFieldElement(this.getP(), this.getP().subtract(beta.toBigInteger())));
	            }
	        	break;
	        }
	        case 0x04: 
	        {
	        	// Each coordinate gets half of the bytes after the prefix, rounded down, so a
	        	// 65-byte encoding for a 256-bit p gives 32 bytes each.
	        	byte[] xEnc = new byte[(encoded.length -1)/2];
	        	byte[] yEnc = new byte[(encoded.length -1)/2];
	        	USCryptoUtil.USArrayCopy(encoded, 1, xEnc , 0, xEnc.length);
	        	USCryptoUtil.USArrayCopy(encoded, xEnc.length+1 , yEnc, 0, yEnc.length);
	        	BigInteger xValue = new BigInteger(1,xEnc);
	        	BigInteger yValue = new BigInteger(1,yEnc);
	        	if (!isPointOnCurve(this, xValue, yValue)) {
	        		throw new USCryptoException("Invalid point encoding");
	        	}
	        	p = new ECPoint(this, new ECFieldElement(this.getP(), xValue), new ECFieldElement(this.getP(), yValue));
	        	break;
	        }
	        default:
	            // Integer.toString works on the signed byte, so prefixes above 0x7F print as
	            // negative hex; a prefix of 0x85 appears as -7b.
	            throw new USCryptoException("Invalid point encoding 0x" + Integer.toString(encoded[0], 16));
	    	}
	    	return p;
	    }
	}
	
	/**
	 * ECPoint Class ( Curve, x, y)
	 */
	public static class ECPoint
	{
		ECCurve curve;
		private ECFieldElement x;
		private ECFieldElement y;
		
		/**
		 * Stores the coordinates as given; nothing here checks that they lie on the curve, and (0,
		 * 0) is the value the arithmetic below uses for the point at infinity.
		 */
		public ECPoint(ECCurve curve, ECFieldElement x, ECFieldElement y) {
			this.curve = curve;
			this.x = x;
			this.y = y;			
		}
		
		public ECCurve getCurve() {
			return curve;
		}
		
		public ECFieldElement getX() { return x; }
		
		public ECFieldElement getY() { return y; }
		
		@Override
		public boolean equals(Object o)
		{
			if (o == this)
			{
				return true;
			}

			if (!(o instanceof ECPoint))
			{
				return false;
			}

			ECPoint point = (ECPoint)o;

		    // Compares coordinates only, including their moduli through ECFieldElement.equals; the
		    // curve objects themselves are not compared.
		    return this.getX().equals(point.getX()) && this.getY().equals(point.getY());
		}

		/**
		 * Writes x and then y, each right-aligned in k = ceil(bits(p)/8) zero-padded bytes, giving
		 * 64 bytes for a 256-bit p. No format byte is included, so getDecoded accepts the result
		 * only after a 0x04 prefix is added.
		 */
		public byte[] getUnCompressedBytesFromECPoint() {
			int pbit = curve.getP().bitLength();
			int k = (pbit + 7) / 8;
			byte[] unCompressedForm = new byte[2 * k];
			byte[] x = bigToBytes(this.getX().toBigInteger());
			byte[] y = bigToBytes(this.getY().toBigInteger());
			USCryptoUtil.USArrayCopy(x, 0, unCompressedForm, k - x.length, x.length);
			USCryptoUtil.USArrayCopy(y, 0, unCompressedForm, 2 * k - y.length, y.length);
			return unCompressedForm;
		}
		
		/**
		 * Compressed form: prefix 0x02 for even y, 0x03 for odd, then x in k = ceil(bits(p) / 8)
		 * bytes, right-aligned, so 1 + 32 bytes for P-256.
		 */
		public byte[] getEncoded() {
			byte prefix;
			if(this.getY().toBigInteger().testBit(0)) {
				prefix = 0x03;
			} else {
				prefix = 0x02;
			}
			byte[] x = bigToBytes(this.getX().toBigInteger());
			byte[] encoded = new byte[(curve.getP().bitLength() + 7) / 8 + 1];
			encoded[0] = prefix;
			USCryptoUtil.USArrayCopy(x, 0, encoded, encoded.length - x.length, x.length);
			return encoded;
		}
		
		/**
		 * Decodes exactly as ECCurve.getDecoded does, using this point's curve; the receiving
		 * point's own coordinates play no part.
		 */
		public ECPoint getDecoded(byte[] encoded) throws USCryptoException {
	    	ECPoint p = null;
	    	switch (encoded[0]) {
	        case 0x02: // compressed
	        case 0x03: // compressed
	        {
	        	int ytilde = (encoded[0] & 1);
	        	byte[] xByte = new byte[encoded.length-1];
	        	USCryptoUtil.USArrayCopy(encoded, 1, xByte, 0, xByte.length);
	        	BigInteger xValue = new BigInteger(1,xByte);
	        	if (xValue.compareTo(this.curve.getP()) >= 0) {
	        		throw new USCryptoException("Invalid point compression");
	        	}
	        	ECFieldElement x = new ECFieldElement(this.curve.getP(), xValue);
	        	ECFieldElement alpha = x.multiply(x.square()).add(x.multiply(this.curve.a).add(this.curve.b));
	            ECFieldElement beta = alpha.sqrt();
	            if (beta == null) {
	            	throw new USCryptoException("Invalid point compression");
	            }
	            int zeroBit = beta.toBigInteger().testBit(0) ? 1 : 0;
	            if (zeroBit == ytilde) {
	            	p = new ECPoint( this.curve, x, beta);
	            } else	{
	            	p = new ECPoint( this.curve,
	            			x,
	            			new ECFieldElement(this.curve.getP(), this.curve.getP().subtract(beta.toBigInteger())));
	            }
	            break;
	        }
	        case 0x04: 
	        {
	        	byte[] xEnc = new byte[(encoded.length -1)/2];
	        	byte[] yEnc = new byte[(encoded.length -1)/2];
	        	USCryptoUtil.USArrayCopy(encoded, 1, xEnc , 0, xEnc.length);
	        	USCryptoUtil.USArrayCopy(encoded, xEnc.length+1 , yEnc, 0, yEnc.length);
	        	BigInteger xValue = new BigInteger(1,xEnc);
	        	BigInteger yValue = new BigInteger(1,yEnc);
	        	if (!isPointOnCurve(this.curve, xValue, yValue)) {
	        		throw new USCryptoException("Invalid point encoding");
	        	}
	        	p = new ECPoint(this.curve, new ECFieldElement(this.curve.getP(), xValue), new ECFieldElement(this.curve.getP(), yValue));
	        	break;
	        }
	        default:
	            throw new USCryptoException("Invalid point encoding 0x" + Integer.toString(encoded[0], 16));
	    	}
	    	return p;
	    }
		
		// elliptic curve arithmetic
		public ECPoint addition(ECPoint P2) throws USCryptoException
		{
			// (0, 0) acts as the identity, so adding it returns the other operand unchanged.
			if (this.x.toBigInteger().equals(ECConstants.ZERO) && this.y.toBigInteger().equals(ECConstants.ZERO))
			{
				return P2;
			}

			if (P2.x.toBigInteger().equals(ECConstants.ZERO) && P2.y.toBigInteger().equals(ECConstants.ZERO))
			{
				return this;
			}

			// Equal x means the points are either equal, which calls for a doubling, or negatives
			// of each other, which gives (0, 0); this check also keeps the slope below from
			// dividing by zero.
			if (this.x.equals(P2.x))
			{
				if (this.y.equals(P2.y))
				{
					return this.doubling();
				}
				else
				{
					return new ECPoint(this.curve, new ECFieldElement(this.curve.p, BigInteger.ZERO), new ECFieldElement(this.curve.p, BigInteger.ZERO));
				}
			}

			// Chord slope λ = (y1 − y2)/(x1 − x2), then x3 = λ² − x1 − x2 and y3 = λ(x1 − x3) −
			// y1, all modulo p.
			ECFieldElement lambda = this.y.subtract(P2.y).divide(this.x.subtract(P2.x));

			ECFieldElement x3 = lambda.square().subtract(this.x).subtract(P2.x);

			ECFieldElement y3 = lambda.multiply(this.x.subtract(x3)).subtract(this.y);

			return new ECPoint(this.curve, x3, y3);
		}
		
		public ECPoint doubling() throws USCryptoException
		{
			// A point with y = 0 has a vertical tangent, so its double is the point at infinity
			// (0, 0); this also keeps divide below from inverting zero.
			if (this.y.toBigInteger().equals(BigInteger.ZERO))
			{
				return new ECPoint(this.curve, new ECFieldElement(this.curve.p, ECConstants.ZERO), new ECFieldElement(this.curve.p, ECConstants.ZERO));
			}
			ECFieldElement three = this.curve.bigIntegerToFE(ECConstants.THREE);

			// Tangent slope λ = (3x² + a)/(2y), where shiftLeft(1) gives 2y reduced mod p, and x3
			// = λ² − 2x.
			ECFieldElement lambda = three.multiply(this.x.square()).add(this.curve.getA()).divide(this.y.shiftLeft(1));

			ECFieldElement x3 = lambda.square().subtract(this.x.shiftLeft(1));

			ECFieldElement y3 = lambda.multiply(this.x.subtract(x3)).subtract(this.y);

			return new ECPoint(this.curve, x3, y3);
		}
		
		/**
		 * Reflects the point across the x-axis: y becomes (−y) mod p, so a y of 0 maps to itself.
		 */
		private ECPoint negative() throws USCryptoException
		{
			return new ECPoint(this.curve, this.x, this.y.negate());
		}
		
		public ECPoint subtraction(ECPoint P2) throws USCryptoException
		{
			return this.addition(P2.negative());
		}
		
		/**
		 * Signed-digit method on h = 3k. From the second-highest bit of h down to bit 1, each step
		 * doubles R, then adds P where h has a 1 and k a 0, or subtracts P where h has a 0 and k a
		 * 1. For k = 3, h = 9 (1001b): i = 2 doubles to 2P, and i = 1 doubles to 4P and subtracts
		 * P, giving 3P. For k = 1 the loop never runs and P is returned.
		 */
		public ECPoint scalarMultiplication(BigInteger k) throws USCryptoException
	    {
	        if (k.equals(BigInteger.ZERO)) {
	            return new ECPoint(this.curve, new ECFieldElement(this.curve.p, BigInteger.ZERO), new ECFieldElement(this.curve.p, BigInteger.ZERO));
	        }
	        BigInteger n;
	        ECPoint R;
	        // A negative k is handled as |k| times −P.
	        if (k.compareTo(BigInteger.ZERO) < 0) { n = k.negate(); R = this.negative();  }
	        else                                  { n = k;          R = this;            }
	        // the point whose multiple is built, -P for a negative k
	        ECPoint P = R;
	        BigInteger h = ECConstants.THREE.multiply(n);
	        for (int i = h.bitLength() - 2; i >= 1; i--) {
	            R = R.doubling();
	            if (h.testBit(i) && !n.testBit(i))      R = R.addition(P);
	            else if (!h.testBit(i) && n.testBit(i)) R = R.subtraction(P);
	        }
	        return R;
	    }
		
		/**
		 * Accepts Q only if it is not (0, 0), both coordinates are below p, y² = x³ + a·x + b
		 * holds, and order·Q comes out as (0, 0); any failed check returns false.
		 */
		public boolean ValidationPublicKey(BigInteger order) throws USCryptoException
	    {
	        ECFieldElement zero = new ECFieldElement(this.curve.getP(), BigInteger.ZERO);

	        //  resulting ECPoint value Q == (0,0) is invalid
	        //	in affine coordinate 
	        if (this.x.equals(zero) && this.y.equals(zero))
	        {
	            return false;
	        }
	        //	[0, p -1]
	        if (this.x.toBigInteger().compareTo(this.curve.getP()) < 0 && this.y.toBigInteger().compareTo(this.curve.getP()) < 0)
	        {
	            ECFieldElement left = this.y.square();
	            ECFieldElement right = this.x.multiply(this.x.square()).add(this.curve.getA().multiply(this.x)).add(this.curve.getB());

	            
	            if (left.equals(right))
	            {
	            	// Multiplying by the group order must reach the point at infinity, which
	            	// places Q in the subgroup of that order.
	            	ECPoint ver = this.scalarMultiplication(order);
	                if (ver.x.equals(zero) && ver.y.equals(zero))
	                {
	                    return true;
	                }
	            }
	        }
	        return false;
	    }
		
		
		
		/**
		 * Sets Z = 1 and doubles y because projective Y is kept at twice the usual value, matching
		 * projectiveToAffine's division by 2Z³.
		 */
		public ECPointProjective affineToProjective() {
	        BigInteger y = this.y.toBigInteger().shiftLeft(1);
	        return new ECPointProjective(this.curve, this.x.toBigInteger(), y, BigInteger.ONE);
	    }
		
		/**
		 * BigInteger.toByteArray adds a leading zero sign byte when the top byte's high bit is
		 * set, which for a positive value happens exactly when bitLength is a multiple of 8; that
		 * byte is dropped here. For example, 0xFF gives {0x00, 0xFF} and then {0xFF}, while 0x7F
		 * stays {0x7F}. Zero has bitLength 0 and yields an empty array.
		 */
		public byte[] bigToBytes(BigInteger big) {
	        byte[] bigBytes = big.toByteArray();
	        
	        if((big.bitLength() % 8) != 0)
	        {
	        	return bigBytes;
	        }
	        byte[] smallerBytes = new byte [big.bitLength()/8];
	        USCryptoUtil.USArrayCopy(bigBytes, 1, smallerBytes, 0, smallerBytes.length);
	        return smallerBytes;
		}
		
		/**
		 * Parses str as hexadecimal and trims the sign byte as bigToBytes does; a string that is
		 * not valid hex throws NumberFormatException.
		 */
		public byte[] strToBytes(String str) {
	        BigInteger big = new BigInteger(str , 16);
	        byte[] bigBytes = big.toByteArray();
	        
	        if((big.bitLength() % 8) != 0)
	        {
	        	return bigBytes;
	        }
	        byte[] smallerBytes = new byte [big.bitLength()/8];
	        USCryptoUtil.USArrayCopy(bigBytes, 1, smallerBytes, 0, smallerBytes.length);
	        return smallerBytes;
		}
	}
	
	/**
	 * Named-curve constants: the prime p, coefficients a and b, base point coordinates, order n
	 * and cofactor, read by the default constructor, the (x, y) constructor and validationECPoint.
	 */
	public static class ECNamedCurveTable {
		 public static final String NAME = "prime256v1";
		 public static final BigInteger PRIME_P_256R1 = new BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF",16);
		 public static final BigInteger PRIME_A_256R1 = new BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFC",16);
		 public static final BigInteger PRIME_B_256R1 = new BigInteger("5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B",16);
		 public static final BigInteger PRIME_GX_256R1 = new BigInteger("6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296",16);
		 public static final BigInteger PRIME_GY_256R1 = new BigInteger("4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5",16);
		 public static final BigInteger PRIME_N_256R1 = new BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551",16);
		 public static final BigInteger PRIME_H_256R1 = BigInteger.valueOf(1);
		 public static final byte[] PRIME_SEED_256R1 = new BigInteger("C49D360886E704936A6678E1139D26B7819F7E90",16).toByteArray();
	}
	
	
	/**
	 * An integer x paired with its modulus p. Each operation returns a new element reduced into
	 * [0, p) by BigInteger.mod, but the constructor keeps x exactly as given.
	 */
	public static class ECFieldElement implements ECConstants
	{
		BigInteger x;
		BigInteger p;
		
		public ECFieldElement(BigInteger p, BigInteger x) {
			this.p = p;
			this.x = x;
		}
		
		public BigInteger toBigInteger() {
		    return x;
			}
		
		@Override
		public boolean equals(Object o)
		{
			if (o == this)
			{
				return true;
			}

			if (!(o instanceof ECFieldElement))
			{
				return false;
			}

			ECFieldElement el = (ECFieldElement)o;

		    // Elements with different moduli are never equal, and an unreduced x is not equal to
		    // its reduced form.
		    return this.p.equals(el.p) && this.x.equals(el.x);
		}
		
		public ECFieldElement add(ECFieldElement b)
		{
		    return new ECFieldElement(this.p, this.x.add(b.x).mod(this.p));
		}
		
		public ECFieldElement subtract(ECFieldElement b)
		{
		    return new ECFieldElement(this.p, this.x.subtract(b.x).mod(this.p));
		}
		
		public ECFieldElement multiply(ECFieldElement b)
		{
		    return new ECFieldElement(this.p, this.x.multiply(b.x).mod(this.p));
		}
		
		/**
		 * Multiplies by the inverse of b modulo p; BigInteger.modInverse throws
		 * ArithmeticException when b is zero mod p, which the point routines avoid by handling
		 * equal x and y = 0 first.
		 */
		public ECFieldElement divide(ECFieldElement b)
		{
	        return new ECFieldElement(this.p, this.x.multiply(b.x.modInverse(this.p)).mod(this.p));
	    }
		
		public ECFieldElement negate()
		{
	        return new ECFieldElement(this.p, this.x.negate().mod(this.p));
	    }
		
		public ECFieldElement square()
		{
	        return new ECFieldElement(this.p, this.x.multiply(this.x).mod(this.p));
	    }
		
		/**
		 * Shifts and then reduces, so shiftLeft(1) is 2x mod p, while shiftRight is plain integer
		 * division, not a field division by a power of two.
		 */
		public ECFieldElement shiftLeft(int n) {
			return new ECFieldElement(this.p, this.x.shiftLeft(n).mod(this.p));
		}	
		
		public ECFieldElement shiftRight(int n) {
			return new ECFieldElement(this.p, this.x.shiftRight(n).mod(this.p));
		}
		
		public ECFieldElement inverse() {
			return new ECFieldElement(this.p, this.x.modInverse(this.p));
		}
		
		/**
		 * When p ≡ 3 (mod 4), bit 1 of an odd p is set, and z = x^((p+1)/4) is a root exactly when
		 * z² = x; otherwise null marks a non-residue. When p ≡ 5 (mod 8), d = x^((p−1)/4) selects
		 * x^((p+3)/8) for d = 1 or 2x·(4x)^((p−5)/8) for d = −1. Any other p, or a d with neither
		 * value, throws USCryptoException instead of returning null.
		 */
		public ECFieldElement sqrt() throws USCryptoException {
			if(this.p.testBit(1))
			{
				ECFieldElement z = new ECFieldElement(this.p, this.x.modPow(this.p.add(ONE).shiftRight(2), this.p));
				return z.square().equals(this) ? z : null;
				
			} 
			if(this.p.mod(EIGHT).equals(FIVE)) {
				BigInteger d = this.x.modPow(this.p.subtract(ONE).shiftRight(2), this.p);
				if(d.equals(ONE)) {
					return new ECFieldElement(this.p, this.x.modPow(this.p.add(THREE).shiftRight(3), this.p));
				}
				if(d.equals(this.p.subtract(ONE))) {
					return new ECFieldElement(this.p, this.x.shiftLeft(1).multiply(
                            this.x.shiftLeft(2).modPow(this.p.subtract(FIVE).shiftRight(3), this.p)).mod(this.p));
				}
				throw new USCryptoException( "not done yet");
			}
			throw new USCryptoException( "not done yet");
		}

	}
	
	/**
	 * Jacobian-style point (X, Y, Z) for the affine point (X/Z², Y/(2Z³)), with Y stored at twice
	 * its usual value. The point at infinity is (1, 2, 0), and doubling, fullAddition and
	 * scalarMultiplication treat any Z of zero as infinity.
	 */
	public static class ECPointProjective implements ECConstants
	{
		ECCurve curve;
		private BigInteger biX;
		private BigInteger	biY;
		private BigInteger	biZ;

		public ECPointProjective(ECCurve curve, BigInteger x, BigInteger y, BigInteger z) {
			this.curve = curve;
			this.biX = x;
			this.biY = y;
			this.biZ = z;
		}
		
		public ECCurve getCurve() {
			return curve;
		}
		
		public BigInteger getX() {return this.biX;}

		public BigInteger getY() {return this.biY;}

		public BigInteger getZ() {return this.biZ;}
		
		public ECPoint projectiveToAffine() throws USCryptoException
		{
			// Only the exact (1, 2, 0) form maps to (0, 0); any other point with Z = 0, such as
			// (0, 0, 0), reaches modInverse and throws ArithmeticException.
			if (this.getX().equals(ONE) && this.getY().equals(TWO) && this.getZ().equals(ZERO))
		    {
		        return new ECPoint(this.curve, new ECFieldElement(this.curve.getP(), ZERO), new ECFieldElement(this.curve.getP(), ZERO));
		    }

	        // Computes x = X/Z² and y = Y/(2Z³); the extra factor 2 undoes the doubled Y.
	        BigInteger temp = this.getZ().multiply(this.getZ()).mod(this.curve.getP());
	        BigInteger x = this.getX().multiply(temp.modInverse(this.curve.getP())).mod(this.curve.getP());

	        temp = temp.multiply(this.getZ()).shiftLeft(1).mod(this.curve.getP());
	        BigInteger y = this.getY().multiply(temp.modInverse(this.curve.getP())).mod(this.curve.getP());

	        return new ECPoint(this.curve, new ECFieldElement(this.curve.getP(), x), new ECFieldElement(this.curve.getP(), y));
		}
		
		public ECPointProjective doubling()
		{
			// Y = 0 means a vertical tangent and Z = 0 means the input is already infinity; both
			// give infinity.
			if (this.getY().equals(ZERO) || this.getZ().equals(ZERO))
		    {
		        // point at infinity is represented as (1, 2, 0)
		        return new ECPointProjective(this.curve, ONE, TWO, ZERO);
		    }

		    BigInteger p = this.curve.getP();

		    BigInteger z2 = this.getZ().multiply(this.getZ()).mod(p);
		    BigInteger y2 = this.getY().multiply(this.getY()).mod(p);

		    BigInteger biA;
		    // shortcut for a == -3
		    if (this.curve.getA().toBigInteger().equals(this.curve.getP().subtract(THREE))){
		        // With a = −3, 3X² + aZ⁴ factors as 3(X − Z²)(X + Z²), which saves a squaring; the
		        // else branch squares Z² into Z⁴ for the general form.
		        biA = THREE.multiply(this.getX().subtract(z2).mod(p)).multiply(this.getX().add(z2).mod(p)).mod(p);
		    } else {
		        BigInteger x2 = this.getX().multiply(this.getX()).mod(p);
		        z2 = z2.multiply(z2).mod(p);
		        biA = THREE.multiply(x2).mod(p).add(this.curve.getA().toBigInteger().multiply(z2).mod(p)).mod(p);
		    }

		    // With Y doubled, B = 2XY² and C = Y⁴ give X' = A² − B, Y' = A(B − 2X') − C and Z' =
		    // YZ, which keep Y' at twice the doubled point's value.
		    BigInteger biB = this.getX().multiply(y2).mod(p).shiftLeft(1).mod(p);
		    BigInteger biC = y2.multiply(y2).mod(p);
		    z2 = this.getY().multiply(this.getZ()).mod(p);

		    BigInteger x2 = biA.multiply(biA).subtract(biB).mod(p);
		    BigInteger temp = biB.subtract(x2.shiftLeft(1)).mod(p);
		    y2 = biA.multiply(temp).mod(p).subtract(biC).mod(p);

			return new ECPointProjective(this.curve, x2, y2, z2);
		}
		
		private ECPointProjective negate()
		{
	        return new ECPointProjective(this.curve, this.getX(), this.curve.getP().subtract(this.getY()), this.getZ());
	    }
		
		/**
		 * Adds two distinct finite points. A and B are the sum and difference of the X values
		 * brought to a common Z (X1·Z2², X2·Z1²), and C and D are the same for Y using Z³. When
		 * P1's Z is one, its Z² and Z³ are not computed. There is no test for infinity here;
		 * fullAddition handles Z = 0.
		 */
		private ECPointProjective addition(ECPointProjective P1) {
			
			BigInteger p = this.curve.getP();
			
			BigInteger z12, z13, temp1, temp2, z02;
			if (P1.getZ().equals(ONE)) {
				z13 = P1.getZ();
				temp1 = this.getX();
			}
			else{
				z12 = P1.getZ().multiply(P1.getZ()).mod(p);
				z13 = P1.getZ().multiply(z12).mod(p);
	            temp1 = this.getX().multiply(z12).mod(p);
			}
			
			z02 = this.getZ().multiply(this.getZ()).mod(p);
			BigInteger z03 = z02.multiply(this.getZ()).mod(p);
	        temp2 = P1.getX().multiply(z02).mod(p);
	        BigInteger biA = temp1.add(temp2).mod(p);
	        BigInteger	biB = temp1.subtract(temp2).mod(p);
	        
	        BigInteger	biC;
	        BigInteger	biD;
	        
	        temp1 = this.getY().multiply(z13).mod(p);
	        temp2 = P1.getY().multiply(z03).mod(p);
	        biC = temp1.add(temp2).mod(p);
	        biD = temp1.subtract(temp2).mod(p);
	        
	        if(biB.equals(ZERO)) {
	        	if(biD.equals(ZERO)) {
			        // same point: (0,0,0) tells the caller to double instead
			        return new ECPointProjective(this.curve, ZERO, ZERO, ZERO);
			    }
			    else {
			    	// opposite points: point at infinity
			        return new ECPointProjective(this.curve, ONE, TWO, ZERO);
				}              
	        }
	        
	        // With E = 2B: Z' = E·Z1·Z2, X' = D² − A·E², and Y' = D·(A·E² − 2X') − B·C·E².
	        BigInteger biE = biB.shiftLeft(1).mod(p);
	        BigInteger	z2 = biE.multiply(this.getZ()).mod(p).multiply(P1.getZ()).mod(p);
	        temp1 = biD.multiply(biD).mod(p);
	        temp2 = biE.multiply(biE).mod(p);
	        z02 = biA.multiply(temp2).mod(p);

	        BigInteger x2 = temp1.subtract(z02).mod(p);
	        z03 = temp2.multiply(biB).mod(p).multiply(biC).mod(p);
	        z12 = z02.subtract(x2.shiftLeft(1).mod(p)).mod(p);
	        BigInteger y2 = biD.multiply(z12).mod(p).subtract(z03).mod(p);
	        
	        return new ECPointProjective(this.curve, x2, y2, z2);
		} 
		
		/**
		 * Returns the other operand when either has Z = 0, and turns addition's (0, 0, 0) signal
		 * into a doubling; since that signal only arises for equal points, doubling P1 gives the
		 * same result as doubling this.
		 */
		public ECPointProjective fullAddition(ECPointProjective P1) {
			ECPointProjective P2;
			if(this.getZ().equals(ZERO)) {
				return P1;
			}
			else if(P1.getZ().equals(ZERO)) {
				return this;
			}
			P2 = this.addition(P1);
			if(P2.getX().equals(ZERO) && P2.getY().equals(ZERO)&& P2.getZ().equals(ZERO)) return P1.doubling();
			return P2;
		}
		
		/**
		 * Adds the negation, which replaces Y with p − Y and keeps X and Z.
		 */
		public ECPointProjective subtraction(ECPointProjective P1) {
			ECPointProjective P2;
			P2 = this.fullAddition(P1.negate());
			return P2;
		}
		
		/**
		 * Same signed method on 3k as ECPoint.scalarMultiplication. The added point is first
		 * rescaled to Z = 1 (X/Z², Y/Z³) so each addition takes the Z = 1 branch, while R starts
		 * from the point as given; both represent the same point. A negative n uses p − Y, and n =
		 * 0 or an infinite point returns (1, 2, 0).
		 */
		public ECPointProjective scalarMultiplication(BigInteger n) {
			if(n.equals(ZERO)||this.getZ().equals(ZERO)) {
		        return new ECPointProjective( this.curve, ONE, TWO, ZERO);
			}
			BigInteger p = this.curve.getP();
			BigInteger k, nY;
			if(n.compareTo(ZERO) < 0) {
				k = n.negate();
				nY = p.subtract(this.getY());
			}
			else {
				k = n;
				nY = this.getY();
			}
			BigInteger nX = this.getX(); 
			BigInteger nZ = this.getZ();
			
			//projective to affine
			BigInteger biZ1 = ONE;
			BigInteger biX1, biY1, temp;
			if(nZ.equals(ONE))
			{
				biX1 = nX;
				biY1 = nY;
			}
			else {
				temp = nZ.multiply(nZ).mod(p).modInverse(p);
				biX1 = nX.multiply(temp).mod(p);
				
				// Y / Z³ is the Y of the same point with Z of one, twice its affine y.
				temp = nZ.modPow(THREE, p).modInverse(p);
				biY1 = nY.multiply(temp).mod(p);
			}
			
			temp = THREE.multiply(k);
			ECPointProjective R = new ECPointProjective(this.curve,nX,nY,nZ);
			ECPointProjective P_project = new ECPointProjective(this.curve, biX1, biY1, biZ1);

			int i;
			for( i=temp.bitLength() - 2 ; i>=1 ; i-- ){
				R = R.doubling();
				if( temp.testBit(i) == true && k.testBit(i) == false){
		        	R = R.addition(P_project);	}
				else if( temp.testBit(i) == false && k.testBit(i) == true ){
					R = R.subtraction(P_project);	}		
			}
			return R;
			}
		
		/**
		 * Builds 2^(w−1) odd multiples P, 3P, 5P and so on, adding 2P at each step; for w = 3 the
		 * table holds P, 3P, 5P and 7P. widthW must be at least 1, because for w = 0 the shift
		 * count wraps and the array size becomes negative.
		 */
		public ECPointProjective[] precomputationSlidingWindows(int widthW) {
			int number = 1 << (widthW - 1);
			ECPointProjective[] p = new ECPointProjective[number] ;
			p[0] = this;
			ECPointProjective temp = p[0].doubling();
			for(int i = 1; i < number; i++) {
				p[i] = p[i-1].fullAddition(temp);
			}
			return p;
		}
		
		public ECPointProjective fixedBased_Comb_Method(ECPointProjective[][] G, BigInteger scalar_n, int inputH, int inputV) {
			//Using Lim-Lee algorithm
			ECPointProjective Q = new ECPointProjective(this.curve, ONE, TWO, ZERO);
			int orderLen = this.curve.getOrder().bitLength();
			BigInteger n;
			if(scalar_n.compareTo(this.curve.getOrder()) >= 0 ) {
				n = scalar_n.mod(this.curve.getOrder());
			}
			else {
				n = scalar_n;
			}
			
			int h = inputH, v = inputV, j, k, a, b, r, Ijk = 0, index = 0;
			// a = ceil(t/h) and b = ceil(a/v) for an order of t bits; for example, t = 256, h = 4
			// and v = 2 give a = 64 and b = 32, so 32 doublings and bit indices 64r + 32j + k.
			a = (orderLen + h - 1) / h;
			b = (a + v - 1) / v;
			for(k = b - 1 ; k >= 0; k--) {
				Q = Q.doubling();
				for(j = v - 1; j >= 0; j--) {
					for(r = 0; r < h; r++) {
						index = v * b * r + b * j + k;
						if(n.testBit(index)) {
							Ijk = Ijk ^ (1 << r);
						}
					}
					// An all-zero column adds nothing, so it is skipped; Ijk is cleared after each
					// addition so the next block starts from zero.
					if(Ijk != 0) {
						Q = Q.fullAddition(G[j][Ijk]);
						Ijk = 0;
					}
				}
			}
			return Q;
		}

	}
	
	/**
	 * Shared BigInteger constants; ECFieldElement and ECPointProjective implement this interface
	 * to use the names unqualified.
	 */
	public interface ECConstants
	{
	    BigInteger ZERO = BigInteger.valueOf(0);
	    BigInteger ONE = BigInteger.valueOf(1);
	    BigInteger TWO = BigInteger.valueOf(2);
	    BigInteger THREE = BigInteger.valueOf(3);
	    BigInteger FIVE = BigInteger.valueOf(5);
	    BigInteger EIGHT = BigInteger.valueOf(8);
	}
}

/*
 * Holds an ECDH public point Q with its ECDH domain parameters and exposes it as a
 * java.security.PublicKey. Q is given either as a point or as affine coordinates. Equality and
 * hashCode combine Q with the superclass; finalize clears the superclass state and then drops Q.
 */
package com.fendetra.uscrypto.params;

import java.math.BigInteger;
import java.security.PublicKey;

public class ECDHPublicKeyParam extends ECDHParameters implements PublicKey {

	private static final long serialVersionUID = -4074867518609960733L;
	
	private ECPoint Q;

	public ECDHPublicKeyParam()
	{
		super.setAlgCode(33);
	}
	
	public ECDHPublicKeyParam(ECDHParameters params, ECPoint Q)
	{
		super(params);
		super.setAlgCode(33);
		this.Q = Q;
	}
	
	public ECDHPublicKeyParam(ECDHParameters params, BigInteger Qx, BigInteger Qy)
	{
		super(params);
		super.setAlgCode(33);
		// Wraps each coordinate as a field element over the curve's prime P and builds the point
		// on the same curve.
		this.Q = new ECPoint(params.getCurve(), new ECFieldElement(params.getCurve().getP(), Qx), new ECFieldElement(params.getCurve().getP(), Qy));
	}

	public ECPoint getQ()
	{
		return Q;
	}

	@Override
	public int hashCode()
	{
		return this.Q.hashCode() ^ super.hashCode();
	}

	@Override
	public boolean equals(
			Object obj)
	{
		if (!(obj instanceof ECDHPublicKeyParam))
		{
			return false;
		}

		ECDHPublicKeyParam other = (ECDHPublicKeyParam)obj;

		// Equal only when Q and the inherited domain parameters both match.
		return other.getQ().equals(this.Q) && super.equals(obj);
	}

	@Override
	public String getAlgorithm() {
		return null;
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}

	@Override
	public String getFormat() {
		return null;
	}
	
	@Override
	public void finalize()
	{
		super.finalize();
		if(this.Q!=null)
			this.Q = null;
	}
}

/*
 * Holds an ECDH private scalar d together with the domain parameters inherited from
 * ECDHParameters, and exposes it as a java.security.PrivateKey. Equality and hashCode combine d
 * with the superclass result. finalize runs the superclass cleanup and then drops d.
 */
package com.fendetra.uscrypto.params;

import java.math.BigInteger;
import java.security.PrivateKey;

public class ECDHPrivateKeyParam extends ECDHParameters implements PrivateKey {

	private static final long serialVersionUID = 1L;

	private BigInteger d;

	public ECDHPrivateKeyParam()
	{
		// Both constructors set the same fixed algorithm code, so a default-built key differs from
		// the full one only in d and the domain parameters.
		super.setAlgCode(34);
	}
	
	public ECDHPrivateKeyParam(ECDHParameters params, BigInteger d)
	{
		super(params);
		this.d = d;
		super.setAlgCode(34);
	}

	public BigInteger getD()
	{
		return d;
	}

	@Override
	public int hashCode()
	{
		return this.d.hashCode() ^ super.hashCode();
	}

	@Override
	public boolean equals(
			Object obj)
	{
		if (!(obj instanceof ECDHPrivateKeyParam))
		{
			return false;
		}

		ECDHPrivateKeyParam other = (ECDHPrivateKeyParam)obj;

		// Equal only when d and the inherited domain parameters both match.
		return other.getD().equals(this.d) && super.equals(obj);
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
	public void finalize(){
		super.finalize();
		if(d!=null){
			d = null;
		}
	}
}

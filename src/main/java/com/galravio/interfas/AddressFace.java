package com.galravio.interfas;

public interface AddressFace
{
	/**
	 * Reports an address text together with a state code.
	 */
	public void result(String address, int state);
}

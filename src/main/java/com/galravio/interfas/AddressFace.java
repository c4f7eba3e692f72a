package com.galravio.interfas;

public interface AddressFace
{
	/**
	 * Reports an error text together with a state code.
	 */
	public void result(String error, int state);
}

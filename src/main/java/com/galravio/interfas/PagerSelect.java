/*
 * Callback reporting an integer state together with an untyped object payload.
 */
package com.galravio.interfas;

public interface PagerSelect {
	
	public void result(int state, Object object);

}

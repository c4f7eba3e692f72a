package com.galravio.interfas;

/**
 * Callback for an asynchronous socket operation. The flag identifies which operation the bytes
 * belong to.
 */
public interface SocketResult {
	
	/**
	 * 异步执行 socket 结果.
	 * 
	 * @param flag
	 *            标识. 
	 * @param result
	 *            结果.
	 */
	public void result(int flag, byte[] result);
}

/*
 * Callback that receives a result as a JSON string to process.
 */
package com.galravio.interfas;

public interface IOperation {
	/**
	 * 对返回结果进行处理
	 */
	public void operation(String jsonResult);
}

/* Stand-in for the QQ open SDK (no registry serves it): the members this app calls. */
package com.tencent.tauth;

public class UiError {
	public String errorMessage;

	public UiError(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}

/*
 * Builds an HtmlUnit WebClient that emulates Chrome, with CSS off, script errors not thrown, a
 * 30-second connection timeout and a 5-second script timeout; true turns JavaScript on with a
 * resynchronizing Ajax controller, false leaves scripts off.
 */
package com.telmelix.base.util;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.NicelyResynchronizingAjaxController;
import com.gargoylesoftware.htmlunit.WebClient;

public class WebClientUtils {
	public static WebClient create(boolean needJs){
		WebClient wc = new WebClient(BrowserVersion.CHROME);
		wc.setJavaScriptTimeout(5000);
		wc.getOptions().setUseInsecureSSL(false);
		wc.getOptions().setCssEnabled(false); // 是否启用CSS,因为不需要展现页面，所以不需要启用
		wc.getOptions().setTimeout(30000); // 设置连接超时时间 ，这里是30S。如果为0，则无限期等待
		wc.getOptions().setThrowExceptionOnScriptError(false);
		wc.getOptions().setDoNotTrackEnabled(false);
		if(needJs){
			wc.getOptions().setJavaScriptEnabled(true); // 是否启用JS
			wc.setAjaxController(new NicelyResynchronizingAjaxController());
			wc.waitForBackgroundJavaScript(20 * 1000);
		}else{
			wc.getOptions().setJavaScriptEnabled(false); // 是否启用JS
		}
		return wc;
	}
}

package com.dorterix.nanopage.engine;

/**
 * 表示股票站点，站标为“....”分割符分割的一串股票代码
 */
public class StockSite extends Site {
	public static final String DELIMETER = "....";

	public StockSite(String siteId, String siteName, String[] codes) {
		super(siteId, siteName, null, null, makeStockUrl(codes), null);
	}

	/**
	 * 获取股票代码类型的站标
	 */
	public static String makeStockUrl(String[] codes){
		StringBuilder builder = new StringBuilder();

		for (int i = 0; i < codes.length; i++) {
			if (i != 0) {
				// 第一个不要填充间隔符
				builder.append(DELIMETER);
			}

			builder.append("sc://");
			builder.append(codes[i]);
		}
		
		return builder.toString();
	}
}

/*
 * Carries one stock-list update: a version, a flag to clear all stocks, stocks to delete and
 * stocks to add.
 */
package com.dorterix.nanopage.engine;

import java.util.ArrayList;

public class StockUpdateInfo {
	public String version = null;
	public boolean shouldDeleteAll = false;
	public ArrayList<String> deleteStocks = new ArrayList<String>();
	public ArrayList<Stock> addStocks = new ArrayList<Stock>();
}

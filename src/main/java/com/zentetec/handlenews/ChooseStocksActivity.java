/*
 * Lets the user build a personal stock list. An auto-complete box suggests entries from the stock
 * table by code prefix, the add button copies a known code into the my-stock table, and a list
 * shows those entries, each with a delete icon. On creation a background thread fetches
 * stock-table changes from the web client against the stored data version and applies them in one
 * SQLite transaction. While it runs, the suggestion adapter's change notifications are paused, and
 * a progress dialog is shown for first loads or large changes. On destroy the activity flags the
 * thread to stop, which the thread checks once after the fetch, and sends a broadcast if the list
 * was edited.
 */
package com.zentetec.handlenews;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.i9i8.provider.Nanopage;
import com.dorterix.nanopage.engine.StockUpdateInfo;

public class ChooseStocksActivity extends CustomActivity {
	private static final String LOG_TAG = "ChooseStocksActivity";

	private ImageButton mAddStockButton = null;
	private AutoCompleteTextView mSearchTextView = null;
	private StockListAdapter mSuggestStockAdapter = null;
	private ListView mAddedStockListView = null;
	private AddedStockListAdapter mAddedStockAdapter = null;

	/**
	 * Column order matters: StockListAdapter reads index 1 as the code and index 2 as the name, so
	 * reordering this array changes both what suggestions show and what convertToString returns.
	 */
	private static final String[] STOCK_PROJECTION = new String[] {
		"_id",
		"stock_code",
		"stock_name",
	};
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The theme is set before setContentView so the inflated views use it; the black-theme
        // flag wins over any skin, and an unrecognised skin falls back to the custom title bar
        // theme.
        if(PreferencesStore.currentThemeBlack){
    		setTheme(R.style.Theme_Black_Custom);
    	}else if(PreferencesStore.currentSkin.equals("pink")){
    		setTheme(R.style.Theme_Light_PINK);
    	}else if(PreferencesStore.currentSkin.equals("black")){
    		setTheme(R.style.Theme_Light_BLACK);
    	}else if(PreferencesStore.currentSkin.equals("red")){
    		setTheme(R.style.Theme_Light_RED);
    	}else{
    		setTheme(R.style.Theme_Light_CustomeTitleBar);
    	}
        
        setContentView(R.layout.choose_stocks);
        installBackButtonCallback();
        
        mSearchTextView = (AutoCompleteTextView)findViewById(R.id.stock_code_query);
        // Starts with no cursor; rows arrive only through the adapter's filter as the user types.
        mSuggestStockAdapter = new StockListAdapter(this, null);
        mSearchTextView.setAdapter(mSuggestStockAdapter);
        
        String[] PROJECTION = new String[] {
    			"_id",
    			"stock_code",
    			"stock_name",
    	};
       // The adapter owns this cursor from here on; onDestroy releases it with changeCursor(null),
       // which closes it.
       Cursor cursor =  getContentResolver().query(Nanopage.MyStock.CONTENT_URI, PROJECTION, null, null, "_id ASC");
        mAddedStockListView = (ListView)findViewById(R.id.added_stocks);
        mAddedStockAdapter = new AddedStockListAdapter(this, cursor);
        mAddedStockListView.setAdapter(mAddedStockAdapter);
        
        
        mAddStockButton = (ImageButton)findViewById(R.id.add_btn);
        mAddStockButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String code = mSearchTextView.getText().toString();
				// addStock also returns true when the code is already in the list; on failure the
				// text is selected so the user can type over it.
				if(addStock(code)){
					mAddedStockAdapter.notifyDataSetChanged();
					mSearchTextView.setText("");
				}else{
					Toast.makeText(ChooseStocksActivity.this, R.string.invalid_stock_code, Toast.LENGTH_SHORT).show();
					mSearchTextView.selectAll();
					mSearchTextView.requestFocus();
				}
			}
		});
        
        setTitle(getString(R.string.choose_stocks));
        
        updateStockInfoAsync();
    }
    
    @Override
    protected void onDestroy() {
    	// Copied to a local because the thread sets the field to null when it ends; locking on the
    	// thread object pairs with the thread's own synchronized(this) check of shouldCancel.
    	UpdateStockInfoThread updateThread = mUpdateStockInfoThread;
    	if(updateThread != null){
	    	synchronized(updateThread){
	    		updateThread.shouldCancel = true;
	    	}
    	}
    	mAddedStockAdapter.changeCursor(null);
    	// isDirty is set only by an actual insert in addStock or by a delete-icon click, so the
    	// broadcast goes out only when the list changed during this visit.
    	if(mAddedStockAdapter.isDirty){
    		Intent i = new Intent("com.zentetec.handlenews.my_stock_list.changed");
    		sendBroadcast(i);
    	}
    	super.onDestroy();
    }
    
    @Override
    protected void back() {
    	finish();
    }
    
    /**
     * Returns false when the code is not in the stock table or either query yields no cursor. The
     * my-stock table stores the code itself in stock_id, so the same code is looked up there to
     * avoid a duplicate; an existing entry still counts as success, and only a real insert marks
     * the adapter dirty.
     */
    private boolean addStock(String code){
    	ContentResolver contentResolver = getContentResolver();
		Cursor c = contentResolver.query(Nanopage.Stock.CONTENT_URI, null, "stock_code=?", new String[] { code }, null);
		if(c != null){
			int count = c.getCount();
			c.close();
			if(count <= 0){
				return false;
			}else{
				c = contentResolver.query(Nanopage.MyStock.CONTENT_URI, null, 
						"stock_id=?", new String[] { code }, null);
				if(c != null){
					count = c.getCount();
					c.close();
					if(count <= 0){
						ContentValues values = new ContentValues();
						values.put("stock_id", code);
						contentResolver.insert(Nanopage.MyStock.CONTENT_URI, values);
						mAddedStockAdapter.isDirty = true;
					}
					return true;
				}
			}
		}
		return false;
    }
    
    /**
     * Runs one sync of the stock table: fetch the changes since the stored version, apply them,
     * then persist the new version. shouldCancel and isUpdateingDb are written under the thread's
     * own monitor, which onDestroy also takes.
     */
    private class UpdateStockInfoThread extends Thread{
    	boolean shouldCancel = false;
    	boolean isUpdateingDb = false;
    	@Override
    	public void run() {
    		String currentVersion = PreferencesStore.stockDataVersion;
    		final ContentResolver resolver = getContentResolver();
    		Cursor c = resolver.query(Nanopage.Stock.CONTENT_URI, null, null, null, null);
    		if(c != null){
    			// An empty stock table makes any stored version meaningless, so the version is
    			// reset to force a full initial load.
    			if(c.getCount() == 0){
    				currentVersion = "";
    				PreferencesStore.stockDataVersion = "";
    			}
    			c.close();
    		}
    		
    		final boolean isInit = PreferencesStore.stockDataVersion.equals("");
    		
    		// On a first load the dialog is posted before the network call, so the wait for the
    		// fetch is covered too.
    		if(isInit){
    			runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showProgressDialog(isInit);
					}
				});
    		}
    		
    		StockUpdateInfo updateInfo = null;
    		// Step1. Get update info
    		try {
				updateInfo = AppRuntime.getWebClient().getStockUpdateInfo(currentVersion);
			} catch (Exception e) {
				e.printStackTrace();
				Utils.logException(e);
				// Only a first load reports the fetch failure, and the error dialog's button
				// finishes the activity; a failed routine update stays silent.
				if(isInit){
	    			runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try{
								hideProgressDialog();
								showDialog(DIALOG_INIT_UPDATE_ERROR);
							}catch (Exception e) {
							}
						}
					});
	    		}
				return;
			}
    		
    		// The last point where cancellation is honoured; past here the update runs to the end
    		// even if the activity has been destroyed.
    		synchronized(this){
    			if(shouldCancel){
    				mUpdateStockInfoThread = null;
    				return;
    			}
    		}
    		
    		boolean shouldShowProgressDialog = !updateInfo.version.equals(currentVersion);
    		// Progress is shown for a full wipe or for at least five deletions or additions. For
    		// example, 5 added and 0 deleted shows it, while 4 added and 4 deleted does not.
    		shouldShowProgressDialog = updateInfo.shouldDeleteAll 
    									|| (updateInfo.deleteStocks != null && updateInfo.deleteStocks.size() >= 5) 
    									|| (updateInfo.addStocks != null && updateInfo.addStocks.size() >= 5);
    		
    		if(shouldShowProgressDialog){
	    		// notify show loading dialog, we will update our database soon
    			runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showProgressDialog(isInit);
					}
				});
    			
    			try {
					// Waits one second after posting the dialog before the database work starts.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
    		
    		// Step2. Update database
    		boolean isUpdateSuccess = false;
    		
    		// Works on the database directly rather than through the content resolver, so every
    		// change runs in one transaction; it is closed in the finally block.
    		SQLiteDatabase db = (new NanopageProvider.DatabaseHelper(ChooseStocksActivity.this)).getWritableDatabase();
    		
    		// 	we need stop auto complete search because we will change it's data source
    		mSuggestStockAdapter.setShouldPause(true);
    		
    		synchronized(this){
				isUpdateingDb = true;
				db.beginTransaction();
    		}
    		
    		try{
    			// Deletions run before additions, so a code that appears in both lists ends up
    			// present with its new name.
    			if(updateInfo.shouldDeleteAll){
    				db.delete("stock", null, null);
    			}
    			
    			if(updateInfo.deleteStocks != null){
    				for (String code : updateInfo.deleteStocks) {
    					db.delete("stock", "stock_code=?", new String[]{code});
					}
    			}
    			
    			if(updateInfo.addStocks != null && updateInfo.addStocks.size() > 0){
					// SQLite's REPLACE inserts the row, first deleting any existing row that would
					// break a unique constraint, so such a conflict does not abort the batch.
					final String SQL = String.format("replace into %s (%s,%s) values (?,?)", 
							"stock", "stock_code", "stock_name");
	    			// One compiled statement is rebound and executed for each stock instead of
	    			// parsing the SQL each time.
	    			SQLiteStatement insert = db.compileStatement(SQL);
	    			
	    			for (int i = 0; i < updateInfo.addStocks.size(); i++) {
		    			insert.bindString(1, updateInfo.addStocks.get(i).getCode());
		    			insert.bindString(2, updateInfo.addStocks.get(i).getName());
		    			insert.execute();
					}
    			}
    			
    			// Without this call endTransaction rolls back every delete and insert above, so a
    			// failure midway leaves the table as it was before.
    			db.setTransactionSuccessful();
				isUpdateSuccess = true;
    		} catch (Exception e) {
    			e.printStackTrace();
    			Utils.logException(e);
    		}
    		finally{
    			db.endTransaction();
    			db.close();
    			
    			// we can notify data set changed now
    			mSuggestStockAdapter.setShouldPause(false);
    			
    			runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mSuggestStockAdapter.notifyDataSetChanged();
					}
				});
    		}
    		
    		// The dialog may have been shown on either path, so it is hidden on either;
    		// hideProgressDialog does nothing when no dialog exists.
    		if(shouldShowProgressDialog || isInit){
    			// we are done, dismiss dialog now
    			runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						hideProgressDialog();
					}
				});
    			
    		}
    		
    		// Step3. Update done, notify success
    		if(isUpdateSuccess){
    			// The version is stored only after a committed update, both in memory and in the
    			// nanopage_config preferences, so after a failure the next run asks for changes
    			// from the old version again.
    			PreferencesStore.stockDataVersion = updateInfo.version;
    			SharedPreferences.Editor editor = getSharedPreferences("nanopage_config", Context.MODE_PRIVATE).edit();
    			editor.putString("stock_data_version", PreferencesStore.stockDataVersion);
    			editor.commit();
    			
    			runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try {
							mAddedStockAdapter.notifyDataSetChanged();
						} catch (Exception e) {
						}
					}
				});
    			
    		}else{
    			// On a first load, a failed transaction shows the same error as a failed fetch.
    			if(isInit){
	    			runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								hideProgressDialog();
								showDialog(DIALOG_INIT_UPDATE_ERROR);
							} catch (Exception e) {
							}
						}
					});
    			}
    		}
    		
    		// Clearing the reference lets updateStockInfoAsync start a new thread later.
    		mUpdateStockInfoThread = null;
    	}
    }
    
    private UpdateStockInfoThread mUpdateStockInfoThread = null;
    
    
    /**
     * Starts a thread only when none is recorded; a call while one is running does nothing.
     */
    private void updateStockInfoAsync(){
    	if(mUpdateStockInfoThread == null){
    		mUpdateStockInfoThread = new UpdateStockInfoThread();
    		mUpdateStockInfoThread.start();
    	}
    }
    
    
    private static final int DIALOG_INIT_UPDATE_ERROR = 0;
    
    /**
     * Builds the single managed dialog, the update error; its close button dismisses it and
     * finishes the activity. Any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	switch (id) {
    	case DIALOG_INIT_UPDATE_ERROR:
    		dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.init_update_stock_info_error_title)
            .setMessage(R.string.init_update_stock_info_error_msg)
            .setNegativeButton(R.string.alert_dialog_close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	      /* User clicked button to close dialog. */
                	try {
                		dismissDialog(DIALOG_INIT_UPDATE_ERROR);
					} catch (Exception e) {
						e.printStackTrace();
					}
                	finish();
                }
            })
            .create();
		break;
		}
    	return dialog;
    }
    
    private ProgressDialog mProgressDialog = null;
    /**
     * Creates an indeterminate, non-cancelable dialog only when none is showing, so when both the
     * first-load and large-update paths call this, the first message stays. Exceptions while
     * showing are swallowed.
     */
    protected void showProgressDialog(boolean isInit){
    	try{
	    	if(mProgressDialog == null){
	    		if(isInit){
	    			mProgressDialog = ProgressDialog.show(ChooseStocksActivity.this, "", getString(R.string.update_stock_info_init_progress_msg), true);
				}else{
					mProgressDialog = ProgressDialog.show(ChooseStocksActivity.this, "", getString(R.string.update_stock_info_progress_msg), true);
				}
	    		mProgressDialog.setCancelable(false);
	    	}
    	}catch (Exception e) {
		}
    }
    
    /**
     * The field is cleared even if dismiss throws, so the next show creates a fresh dialog.
     */
    protected void hideProgressDialog(){
    	if(mProgressDialog != null){
    		try{
    			mProgressDialog.dismiss();
    		}catch(Exception e){}
    		finally{
    			mProgressDialog = null;
    		}
    	}
    }
    
    /**
     * Suggestion adapter for the code box: rows display as name(code), and choosing one puts only
     * the code into the box, which is what addStock looks up.
     */
    public static class StockListAdapter extends CursorAdapter implements Filterable
	{
    	// While set, content-change notifications are ignored so the
    	// auto complete filter does not requery during a stock table update.
    	private boolean shouldPause = false;
    	
    	private ContentResolver mContent;
    	public StockListAdapter(Context context, Cursor c) {
			super(context, c);
			mContent = context.getContentResolver();
		}
    	@Override
    	public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			final LayoutInflater inflater = LayoutInflater.from(context);
			final TextView view = (TextView)inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
			view.setTextColor(context.getResources().getColor(R.color.black));
			view.setText(cursor.getString(2) + "(" + cursor.getString(1) + ")");
			return view;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			final TextView tv = (TextView)view;
			tv.setText(cursor.getString(2) + "(" + cursor.getString(1) + ")");
			
		}
		
		@Override 
		public String convertToString(Cursor cursor)
		{
			return cursor.getString(1);
		}
		
		@Override
	    protected void onContentChanged() {
			// Shares the adapter's monitor with setShouldPause, which the update thread calls.
			// Changes arriving while paused are dropped rather than queued; the thread posts
			// notifyDataSetChanged when it finishes.
			synchronized (this) {
				if(!shouldPause){
					super.onContentChanged();
				}
			}
	    }
		
		public void setShouldPause(boolean flag){
			synchronized (this) {
				shouldPause = flag;
			}
		}
		/**
		 * Without a custom provider, the typed text becomes a GLOB prefix: typing 60 runs
		 * stock_code GLOB '60*', matching every code that starts with 60, case-sensitively. A null
		 * constraint returns all stocks sorted by code.
		 */
		@Override 
		public Cursor runQueryOnBackgroundThread(CharSequence constraint)
		{
			FilterQueryProvider filter = getFilterQueryProvider();
			if (filter != null)
			{
				return filter.runQuery(constraint);
			}
			StringBuilder buffer = null;
			String[] args = null;
			if (constraint != null)
			{
				buffer = new StringBuilder();
				buffer.append("stock_code");
				buffer.append(" GLOB ?");
				args = new String[] { constraint.toString() + "*" };
			}
			return mContent.query(Nanopage.Stock.CONTENT_URI, STOCK_PROJECTION, (buffer == null) ? null
			          : buffer.toString(), args, "stock_code ASC");
		}
	}
    
    /**
     * Shows my-stock rows as code(name) with a delete icon; isDirty records any add or delete so
     * onDestroy knows to broadcast.
     */
    public static class AddedStockListAdapter extends CursorAdapter {
    	public boolean isDirty = false;
		public AddedStockListAdapter(Context context, Cursor c) {
			super(context, c);
			mContent = context.getContentResolver();
		}

		ContentResolver mContent;

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			final View view = inflater.inflate(R.layout.stock_item, parent, false);
			final ViewHolder holder = new ViewHolder();
			holder.text = (TextView) view.findViewById(R.id.stock_info);
			holder.deleteIcon = (ImageView) view.findViewById(R.id.delete_icon);
			
			view.setTag(holder);
			
			holder.text.setText(convertToString(cursor));
			// The row _id rides on the icon's tag, and the listener is attached only here, so
			// bindView must refresh the tag whenever a recycled view shows another row.
			holder.deleteIcon.setTag(new Integer(cursor.getInt(cursor.getColumnIndexOrThrow("_id"))));
			holder.deleteIcon.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Integer id = (Integer) v.getTag();
					// Rows are deleted by their _id, not by stock code.
					mContent.delete(Nanopage.MyStock.CONTENT_URI, "_id=" + id, null);
					notifyDataSetChanged();
					isDirty = true;
				}
			});
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final ViewHolder holder = (ViewHolder) view.getTag();
			holder.text.setText(convertToString(cursor));
			holder.deleteIcon.setTag(new Integer(cursor
					.getInt(cursor.getColumnIndexOrThrow("_id"))));
		}

		@Override
		public String convertToString(Cursor cursor) {
			return cursor.getString(cursor
					.getColumnIndexOrThrow("stock_code"))
					+ "("
					+ cursor.getString(cursor
							.getColumnIndexOrThrow("stock_name")) + ")";
		}

		/**
		 * Caches the two child views so bindView can skip the findViewById lookups.
		 */
		static class ViewHolder {
			TextView text;
			ImageView deleteIcon;
		}
	}
}

/*
 * Shows the product names from the launching intent's extra in a plain ListView, one line per
 * item, titled Legal Information.
 */
package com.eltanix.android.legal;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The legal screen: lists the third-party products the game credits, whose names come in the
 * extra "__bfs_extra_legal_product_list".
 */
public class BFSBackflipLegalActivity extends Activity
{
	public static final String EXTRA_PRODUCT_LIST = "__bfs_extra_legal_product_list";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle("Legal Information");

		@SuppressWarnings("unchecked")
		ArrayList<String> products = (ArrayList<String>)getIntent().getSerializableExtra(EXTRA_PRODUCT_LIST);
		if (products == null)
			products = new ArrayList<String>();

		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, products));
		// The list is the whole content view.
		setContentView(list);
	}
}

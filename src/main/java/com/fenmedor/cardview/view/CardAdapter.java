package com.fenmedor.cardview.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * Holds the cards' items; each card's view comes from the subclass's getCardView.
 */
public abstract class CardAdapter<T> extends ArrayAdapter<T> {

	public CardAdapter(Context context) {
		super(context, 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCardView(position, convertView, parent);
	}

	protected abstract View getCardView(int position, View convertView, ViewGroup parent);
}

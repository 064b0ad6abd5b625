package com.garredor.rainbow.gameconnection.gui;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_IList;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataRequest;

/** Generic activity for displaying a collection of datas, subclasses implements how to present cells of datas. */
public abstract class AbstractRemoteRecyclerActivity extends AbstractRemoteActivity
{
	public enum LayoutType
	{
		Linear, Grid, StaggeredGrid
	}
	
	private RecyclerAdapter 			_dataAdapter;
	private RecyclerView.LayoutManager	_layoutManager;
	private RecyclerView				_recycler;
	
	private RB_IList					_listData;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The RecyclerView of the layout
		_recycler = (RecyclerView)findViewById(getListViewId());
		// Fixed size lets the RecyclerView skip relayout of itself when only the item contents
		// change.
		_recycler.setHasFixedSize(true);
		
		// The LayoutType to use.
		switch (getLayoutType())
		{
			case Grid:
				// GridLayoutManager and StaggeredGridLayoutManager share the column count; the
				// default is 3.
				_layoutManager = new GridLayoutManager(this, getGridColumnCount());
				break;
			case Linear:
				_layoutManager = new LinearLayoutManager(this);
				break;
			case StaggeredGrid:
				_layoutManager = new StaggeredGridLayoutManager(getGridColumnCount(), StaggeredGridLayoutManager.VERTICAL);
				break;
		}
		
		_recycler.setLayoutManager(_layoutManager);
		
		// The adapter fetching cells
		_dataAdapter = new RecyclerAdapter();
		_recycler.setAdapter(_dataAdapter);
	}
	
	/** Override this method to specifiy how many cells columns you want on a grid. */
	protected int getGridColumnCount()
	{
		return 3;
	}
	
	/** Display the content of a newly retrieved RB_IList. */
	@Override
	protected void displayLoadedData(RB_Data loadedData, RB_DataRequest dataRequest) 
	{
		// A null load is ignored, so the previous list stays on screen.
		if (loadedData != null)
		{
			// The cast fails with ClassCastException unless the loaded data implements RB_IList.
			_listData = (RB_IList)loadedData;
			_dataAdapter.notifyDataSetChanged();
		}
	}

	/** Return the type of layout to use for this RecyclerView. */
	protected LayoutType getLayoutType()
	{
		return LayoutType.Linear;
	}
	
	/** Factory method, which must be implemented by extending classes to customize the creation of cells. */
	protected abstract RecyclerCell createEmptyCell(int viewType);
	
	/** Returns the id of the RecyclerView to display. */
	private int getListViewId()
	{
		return R.id.recycler_view;
	}
	
	/** Returns the collection of data to display. */
	public RB_IList getListData()
	{
		return _listData;
	}
	
	/** RECYCLER ADAPTER */
	
	class RecyclerAdapter extends RecyclerView.Adapter<RecyclerCell>
	{
		@Override
        public RecyclerCell onCreateViewHolder(ViewGroup viewGroup, int viewType) 
		{
			return AbstractRemoteRecyclerActivity.this.createEmptyCell(viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerCell recyclerViewHolder, int position) 
        {
        	// Items are taken only after getItemCount has reported them, so _listData is not null
        	// here.
        	recyclerViewHolder.loadWithData(_listData.getAtIndex(position));
        }
        
        @Override
        public int getItemCount() 
        {
        	// Zero is returned until the first non-null load.
        	int count = 0;
        	if (_listData != null)
        	{
        		count = _listData.getCount();
        	}
        	
        	return count;
        }
	}
	
	
	/** RECYCLER CELL **/
	
	abstract protected class RecyclerCell<T extends RB_Data> extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		T _displayedData;
		
		public RecyclerCell(View itemView)
		{
			super(itemView);
			
			// The holder listens to clicks on its whole row.
			itemView.setOnClickListener(this);
		}
		
		@Override
		public void onClick(View view) 
		{
			// The data passed is whatever was bound last; it is null if the holder has not been
			// bound yet.
			respondToClick(_displayedData);
		}
		
		public void loadWithData(T data)
		{
			_displayedData = data;
			
			displayData(_displayedData);
		}
		
		/** Must be implemented by extending classes to customize the presentation of the cell. */
		public abstract void displayData(T data);
		
		/** This method will be called when this cell is selected, and passed its data as a parameter. */
		public abstract void respondToClick(T data);
	}
}

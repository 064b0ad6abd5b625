/*
 * Lists the beacons that BeaconScannerManager reports as closest, in a RecyclerView whose adapter
 * keeps its own list of them. onResume seeds that list from the scanner, sets this activity as the
 * scanner's delegate and shows any Bluetooth error; onPause clears the delegate again. Each
 * beaconListUpdated call compares the adapter's list with the scanner's closest list, so rows are
 * inserted and removed one at a time, and the status label follows the scanning state and beacon
 * count. Tapping a row opens that beacon's internal link.
 */
package com.garredor.rainbow.gameconnection.gui.customActivities.beacons;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.gameconnection.BeaconScannerManager;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.gui.customViews.AsynchronousImageView;
import com.garredor.rainbow.gameconnection.model.BeaconWrapper;

import java.util.ArrayList;

public class BeaconListActivity extends AppCompatActivity implements BeaconScannerManager.BeaconScannerManagerDelegate
{
	private BeaconListAdapter _beaconListAdapter;
	private TextView ui_beaconListStatus;
	/**
	 * Created in onCreate on the UI thread, so it is bound to the main looper, and handed to the
	 * scanner through getHandler.
	 */
	private Handler _handler;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_beacon_list);

		_handler = new Handler();
		ui_beaconListStatus = (TextView) findViewById(R.id.beacon_list_status);
		RecyclerView beaconListRecyclerView = (RecyclerView) findViewById(R.id.beacon_list_recycler_view);

		_beaconListAdapter = new BeaconListAdapter();
		if (beaconListRecyclerView != null)
		{
			beaconListRecyclerView.setAdapter(_beaconListAdapter);
			beaconListRecyclerView.setLayoutManager(new LinearLayoutManager(this));

			// Adds 12 dip of space above every row, the first one included.
			beaconListRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(Tools.getPixelsFromDip(12, this)));
			// Tells the RecyclerView that its own size does not change with the adapter's
			// contents.
			beaconListRecyclerView.setHasFixedSize(true);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		BeaconScannerManager beaconScanner = BeaconScannerManager.GetInstance(getApplicationContext());
		ArrayList<BeaconWrapper> beaconList = beaconScanner.getClosestBeaconList();
		// addBeacon skips beacons already listed, so repeated resumes add no duplicate rows;
		// beacons lost while paused stay until the next beaconListUpdated removes them.
		for (BeaconWrapper beacon : beaconList)
		{
			_beaconListAdapter.addBeacon(beacon);
		}

		beaconScanner.setDelegate(this);

		String error = null;

		// Missing hardware is checked first, so the disabled message appears only on devices that
		// have Bluetooth.
		if (!Tools.isBluetoothAvailable())
		{
			error = getString(R.string.error_bluetooth_unavailable);
		}
		else if (!Tools.isBluetoothEnabled())
		{
			error = getString(R.string.error_bluetooth_disabled);
		}

		if (error != null)
		{
			TextView errorLabel = (TextView) findViewById(R.id.error_label);
			errorLabel.setText(error);
		}
		else
		{
			// Bluetooth works again, so a message from an earlier resume is cleared.
			((TextView) findViewById(R.id.error_label)).setText("");
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		BeaconScannerManager beaconScanner = BeaconScannerManager.GetInstance(getApplicationContext());
		beaconScanner.setDelegate(null);
	}

	/**
	 * A negative count, which stoppedBeaconScanning passes as -1, forces the disabled text even
	 * while scanning. Otherwise, while scanning, 0 shows the none text and 3 picks the plural form
	 * with 3 filled in.
	 */
	private void updateStatusView(int beaconCount)
	{
		if (BeaconScannerManager.GetInstance(this).isScanning() && beaconCount >= 0)
		{
			if(beaconCount == 0)
			{
				ui_beaconListStatus.setText(R.string.beacon_list_status_none);
			}
			else if(beaconCount > 0)
			{
				ui_beaconListStatus.setText(getResources().getQuantityString(R.plurals.beacon_list_status_format, beaconCount, beaconCount));
			}
		}
		else
		{
			ui_beaconListStatus.setText(R.string.beacon_list_status_disabled);
		}
	}

	/**
	 * Zone entry and exit are not acted on; the list changes only through beaconListUpdated.
	 */
	@Override
	public void enteredBeaconZone(BeaconScannerManager scanner, BeaconWrapper newBeacon)
	{

	}

	@Override
	public void exitedBeaconZone(BeaconScannerManager scanner, BeaconWrapper lostBeacon)
	{

	}

	@Override
	public void beaconListUpdated(BeaconScannerManager scanner, ArrayList<BeaconWrapper> beaconList)
	{
		// The adapter's list is copied because removeBeacon changes it during the first loop. For
		// example, adapter [A, B] and closest [B, C] remove A at index 0 and then append C, which
		// gives [B, C].
		ArrayList<BeaconWrapper> existingList = new ArrayList<>(_beaconListAdapter._beaconList);
		ArrayList<BeaconWrapper> closestBeaconList = scanner.getClosestBeaconList();
		for(BeaconWrapper existingBeacon : existingList)
		{
			if (!closestBeaconList.contains(existingBeacon))
			{
				_beaconListAdapter.removeBeacon(existingBeacon);
			}
		}
		// New beacons are checked against the copy; this check and addBeacon's both rely on
		// BeaconWrapper equality through contains.
		for(BeaconWrapper newBeacon : closestBeaconList)
		{
			if (!existingList.contains(newBeacon))
			{
				_beaconListAdapter.addBeacon(newBeacon);
			}
		}
		updateStatusView(scanner.getClosestBeaconCount());
	}

	@Override
	public void startedBeaconScanning(BeaconScannerManager scanner)
	{
		updateStatusView(scanner.getClosestBeaconCount());
	}
	@Override
	public void stoppedBeaconScanning(BeaconScannerManager scanner)
	{
		updateStatusView(-1);
	}

	@Override
	public void requestBeaconScannerAuthorization(BeaconScannerManager scanner)
	{

	}

	@Override
	public void requestBluetoothActivation(BeaconScannerManager scanner)
	{

	}

	@Override
	public Handler getHandler()
	{
		return _handler;
	}

	public class BeaconListAdapter extends RecyclerView.Adapter<BeaconCellHolder>
	{
		/**
		 * Rows keep insertion order, because beacons are only ever appended at the end.
		 */
		private ArrayList<BeaconWrapper> _beaconList;

		public BeaconListAdapter()
		{
			super();
			_beaconList = new ArrayList<>();
		}

		@Override
		public BeaconCellHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View cell = LayoutInflater.from(BeaconListActivity.this).inflate(R.layout.beacon_list_cell, parent, false);

			return new BeaconCellHolder(cell);
		}
		@Override
		public void onBindViewHolder(BeaconCellHolder holder, int position)
		{
			BeaconWrapper beacon = _beaconList.get(position);

			holder.configureForBeacon(beacon);
		}
		@Override
		public int getItemCount()
		{
			return _beaconList.size();
		}

		/**
		 * Notifies the new last position, so going from 2 to 3 beacons notifies position 2 and
		 * only that row animates in.
		 */
		public void addBeacon(BeaconWrapper newBeacon)
		{
			if(!_beaconList.contains(newBeacon))
			{
				_beaconList.add(newBeacon);
				Log.w("BEACON ANIM", "notifyItemInserted(" + (_beaconList.size() - 1) + ")");
				notifyItemInserted(_beaconList.size() - 1);
			}
		}

		public void removeBeacon(BeaconWrapper lostBeacon)
		{
			// The index is taken before removal so notifyItemRemoved gets the row's old position;
			// a beacon that is not listed is ignored.
			int indexRemoved = _beaconList.indexOf(lostBeacon);
			if (indexRemoved >= 0)
			{
				_beaconList.remove(lostBeacon);
				Log.w("BEACON ANIM", "notifyItemRemoved(" + indexRemoved + ")");
				notifyItemRemoved(indexRemoved);
			}
		}
	}
	public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration
	{

		private final int mVerticalSpaceHeight;

		public VerticalSpaceItemDecoration(int mVerticalSpaceHeight)
		{
			this.mVerticalSpaceHeight = mVerticalSpaceHeight;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
		{
			outRect.top = mVerticalSpaceHeight;
		}
	}
	public class BeaconCellHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		private final TextView ui_title;
		private final AsynchronousImageView ui_imageView;
		private BeaconWrapper _beacon;

		public BeaconCellHolder(View itemView)
		{
			super(itemView);
			ui_title = (TextView) itemView.findViewById(R.id.beacon_cell_title);
			// The title background comes from the elements color in the current settings and is
			// read once, when the holder is created.
			ui_title.setBackgroundColor(SettingsManager.GetInstance().getCurrentSettings().getElementsColor());
			ui_imageView = (AsynchronousImageView) itemView.findViewById(R.id.beacon_cell_image);

			itemView.setOnClickListener(this);
		}

		public void configureForBeacon(BeaconWrapper beacon)
		{
			// Holders are reused for other positions, so each bind replaces the beacon and a click
			// opens the one currently shown.
			_beacon = beacon;
			ui_title.setText(_beacon.getTitle());
			ui_imageView.loadImageFromURLString(_beacon.getImageUrl());
		}

		@Override
		public void onClick(View view)
		{
			Tools.openWebPage(BeaconListActivity.this, _beacon.getInternalLink());
		}
	}
}

/*
 * Screen that lists the children of one Element in a RecyclerView, and tapping a row opens that
 * child's own screen. The activity is its own data observer, so the base class loads the element.
 * While network work runs this class shows a loading subtitle, and it rebuilds the adapter once
 * the element is updated. The row layout comes from the element's cell style name, falling back to
 * a standard cell. Each row observes its child while that child's isDirty reports true, and
 * refreshes its title and image when the child updates.
 */
package com.garredor.rainbow.gameconnection.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garredor.rainbow.api.retriever.DataObjectObserver;
import com.garredor.rainbow.api.settings_management.AppSettings;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.api.types.Element;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.gui.customViews.AsynchronousImageView;

import javax.annotation.Nonnull;

public class ElementListActivity extends AbstractElementActivity implements DataObjectObserver<Element> {

    /**
     * Set from the settings in appSettingsUpdated and passed to getImageUrl for each row; it is
     * null until the first settings notification.
     */
    private String _defaultImageUrl;
    private LayoutInflater _inflater;
    private RecyclerView _childrenRecyclerView;
    private ElementChildrenAdapter _adapter;
    /**
     * 0 means no style has been resolved yet, and getCellLayout maps that to the default cell
     * layout.
     */
    private int _cellLayout;

    @Override
    public void appSettingsUpdated(@Nonnull SettingsManager settingsManager, @Nonnull AppSettings settings) {
        super.appSettingsUpdated(settingsManager, settings);

        // new default image
        _defaultImageUrl = settings.getElementDefaultImage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _inflater = LayoutInflater.from(this);
        _childrenRecyclerView = (RecyclerView) findViewById(R.id.children_recycler_view);
        _childrenRecyclerView.setHasFixedSize(true);
        _childrenRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The base class assigns _element only in onStart, which runs after onCreate. On a new
        // instance this branch is therefore skipped, and the list is first filled in
        // dataObjectWasUpdated.
        if (_element != null) {
            _childrenRecyclerView.setAdapter(new ElementChildrenAdapter(_element));
        }
    }

    // Layout Model
    @Override
    int getLayoutRessourceId() {
        return R.layout.activity_element_list;
    }

    // Cell Layout
    protected int getDefaultCellLayout() {
        return R.layout.standardcell_0;
    }
    protected int getCellLayout() {
        // getIdentifier yields 0 for an unknown name, so a missing style also falls back here. For
        // example, a style "StandardCell_1" resolves to standardcell_1, while a name with no such
        // layout gives 0 and standardcell_0.
        return _cellLayout == 0 ? getDefaultCellLayout() : _cellLayout;
    }


    @Override
    DataObjectObserver getDataObjectObserver() {
        // Returning this makes the base class observe and load the element, and the results arrive
        // in the callbacks below.
        return this;
    }

    // Data Object Observer methods

    @Override
    public void dataObjectWasUpdated(Element dataObject) {
        hideLoadIndicator();

        // Get a cell style from the element
        String cellStyleName = dataObject.getCellStyleName();
        // The style name is lowercased because resource names must be lowercase. Set before the
        // new adapter is created so that fresh view holders inflate the chosen layout.
        _cellLayout = getResources().getIdentifier(
                cellStyleName.toLowerCase(),
                "layout",
                getPackageName()
        );

        // A new adapter is installed rather than updating the old one, so every row is recreated
        // and can inflate the newly chosen cell layout.
        _adapter = new ElementChildrenAdapter(dataObject);
        _childrenRecyclerView.setAdapter(_adapter);

        // Displays title
        Bundle extras = getIntent().getExtras();
        // Shows either the title extra or, now that data has arrived, the loaded element's title.
        displayPageTitle(extras);
    }

    @Override
    public void dataObjectDoesNotExist(Element dataObject) {
        // A missing or failed load only clears the loading subtitle; the list keeps whatever it
        // already showed.
        hideLoadIndicator();
    }

    @Override
    public void dataObjectDataCouldNotBeLoaded(Element dataObject, int errorCode, String errorMessage) {
        hideLoadIndicator();
    }

    @Override
    public void dataObjectStartedNetworkOperation(Element dataObject) {
        displayLoadIndicator();
    }

    @Override
    public void dataObjectNetworkProgressChanged(Element dataObject, float progressPercent) {

    }

    // ChildCell

    private class ElementChildrenAdapter extends RecyclerView.Adapter<ElementChildrenAdapter.ChildCell> {

        private Element _list;

        public ElementChildrenAdapter(Element element) {
            _list = element;
        }

        @Override
        public ElementChildrenAdapter.ChildCell onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every view type uses the same layout, read when the holder is created, so existing
            // rows keep their layout until the adapter is replaced.
            View convertView = _inflater.inflate(getCellLayout(), null);
            return new ChildCell(convertView);
        }

        @Override
        public void onBindViewHolder(ElementChildrenAdapter.ChildCell holder, int position) {
            // Rows map by position onto the element's children, whose number comes from
            // getChildrenCount.
            Element child = _list.getChild(position);
            holder.displayChild(child);
        }

        @Override
        public int getItemCount() {
            return _list.getChildrenCount();
        }

        public void setList(Element element) {
            _list = element;
            notifyDataSetChanged();
        }

        public class ChildCell extends RecyclerView.ViewHolder implements View.OnClickListener, DataObjectObserver<Element> {

            private final TextView _title;
            private final AsynchronousImageView _image;
            private Element _child;

            public ChildCell(View convertView) {
                super(convertView);
                _title = (TextView) convertView.findViewById(R.id.list_item_title);
                _image = (AsynchronousImageView) convertView.findViewById(R.id.list_item_image);
                if (_image != null) {
                    _image.setBackgroundColor(SettingsManager.GetInstance().getCurrentSettings().getElementsColor());
                    _image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }

                // touch should lead to opening the element
                convertView.setOnClickListener(this);
            }

            /**
             * Holders are recycled across positions, so the previous child stops being observed
             * before the new one is taken. Only a child whose isDirty reports true is observed, so
             * that the row refreshes when its data arrives.
             */
            public void displayChild(Element child) {
                if (child != _child && _child != null) {
                    _child.removeObserver(this);
                }
                _child = child;
                if (_child.isDirty()) {
                    _child.addObserver(this);
                }
                fillWithDataFromChild(child);
            }

            private void fillWithDataFromChild(Element child) {
                _child = child;
                // setup title and image
                _title.setText(child.getTitle());
                // - load the image of the child
                if (_image != null) {
                    // getImageUrl receives the default image from settings, and the asynchronous
                    // view loads the URL it returns.
                    _image.loadImageFromURLString(child.getImageUrl(_defaultImageUrl));
                }
            }

            @Override
            public void onClick(View view) {
                // Opens the child that was last bound to this row.
                displayActivityForChild(_child);
            }

            @Override
            public void dataObjectWasUpdated(Element dataObject) {
                // update this cell data when & only if child
                // has been updated
                if (dataObject == _child) {
                    fillWithDataFromChild(dataObject);
                }
            }

            @Override
            public void dataObjectDoesNotExist(Element dataObject) {

            }

            @Override
            public void dataObjectDataCouldNotBeLoaded(Element dataObject, int errorCode, String errorMessage) {

            }

            @Override
            public void dataObjectStartedNetworkOperation(Element dataObject) {

            }

            @Override
            public void dataObjectNetworkProgressChanged(Element dataObject, float progressPercent) {

            }
        }
    }

    /**
     * Display element corresponding to child.
     *
     * @param child the child element to display
     */
    private void displayActivityForChild(Element child) {

        // The numeric id is passed as a string, together with the child's type, to Tools, which
        // builds the intent that is then started.
        Intent intent = Tools.getIntentToDisplayElementWithID(
                "" + child.getId(),
                child.getType(),
                this
        );
        // Launch the activity
        startActivity(intent);
    }
}

/*
 * Wraps an element record held as JSON and reads and writes its title, description, icon, parent,
 * location, user, type and cell style through the DataObject accessors. Child elements are listed
 * in a "children" array of ids and are resolved to Element objects through the DataObjectManager
 * singleton on first access, then cached. save marks elements that exist only locally as "HIDDEN"
 * before handing off to the base class.
 */
package com.garredor.rainbow.api.types;

import com.garredor.rainbow.api.retriever.DataObjectManager;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Element extends DataObject {
	/*
	 * methods : * init * element methods * children management
	 */

	// data members
	private ArrayList<Element> _children = null;

	// init methods
	public Element() {
		super();
	}

	public Element(int objectId) {
		super(objectId);
	}

	public Element(JSONObject data) {
		super(data);
	}

	// element management
	private ArrayList<Element> getChildren() {
		// The list is built once, on first access; nothing in this class resets _children, so
		// later changes to the "children" array are not picked up here.
		if (_children == null) {
			JSONArray childrenIdArray = getSubArray("children");
			DataObjectManager dataFactory = DataObjectManager.GetInstance();

			// init array
			_children = new ArrayList<Element>(childrenIdArray.length());

			// fill array
			for (int childIndex = 0; childIndex < childrenIdArray.length(); childIndex++) {
				// Entries that are not ints are dropped by the empty catch, so the list can be
				// shorter than the array: ids [4, "x", 7] give two children.
				try {
					int childId = childrenIdArray.getInt(childIndex);

					Element child = dataFactory.findDataOfType(
							Element.class, childId, null);

					_children.add(child);
				} catch (JSONException e) {
				}
			}
		}

		return _children;
	}

	public int getChildrenCount() {
		return getChildren().size();
	}

	public @Nullable Element getChild(int index) {
		ArrayList<Element> children = getChildren();

		// An out-of-range index returns null instead of throwing, for example index 3 with three
		// children.
		if (index >= 0 && index < children.size())
			return children.get(index);

		return null;
	}

	public void setParentId(int parentId) {
		setInt("parent", parentId);
	}

	public String getTitle() {
		return getString("title");
	}

	public void setTitle(String title) {
		setString("title", title);
	}

	public String getDescription() {
		return getString("description");
	}

	public void setDescription(String description) {
		// Newlines are stored as <br/> tags, so getDescription returns the converted text.
		// description must not be null, since replaceAll is called on it.
		description = description.replaceAll("\n", "<br/>");
		setString("description", description);
	}

	public String getImageUrl(String defaultImageUrl) {
		String imgUrl = getString("icon");
		// A null or empty icon falls back to the given default: icon "" with default "d.png"
		// returns "d.png".
		if (imgUrl == null || imgUrl.length() <= 0)
			imgUrl = defaultImageUrl;

		return imgUrl;
	}

	public void setImageUrl(String imageUrl) {
		// Acts only when the value differs from the stored icon. Values that do not start with
		// "http" (any case) are uploaded as local files first, and either way the value is then
		// stored with setUrl.
		if (imageUrl != null && !imageUrl.equals(getImageUrl(null))) {
			if(!imageUrl.toLowerCase().startsWith("http")){
				getDataLoader().uploadFileForObject(imageUrl, "image/x-icon");
			}
			setUrl("icon", imageUrl);
		}
	}

	public void setLocation(Location location) {
		setLinkedObject("location", location);
	}

	public Location getLocation() {
		return getLinkedObject("location", Location.class);
	}

	public void setUser(User user) {
		setLinkedObject("user", user);
	}

	@Override
	public synchronized void save() {
		// An element for which existsOnlyLocally() is true is saved with status "HIDDEN".
		if (existsOnlyLocally())
			setString("status", "HIDDEN");

		super.save();
	}

	public ElementType getType() {
		// The stored number is mapped by ElementType.typeFromID, which indexes by declaration
		// position.
		return ElementType.typeFromID(getInt("type"));
	}

	protected @Nullable
	String getParameterValue(@Nonnull String paramKey) {
		String value = null;

		// Returns null when the parameters object is absent or does not have the key.
		JSONObject parametersList = getSubObject("parameters");

		if (parametersList != null)
			try {
				value = parametersList.getString(paramKey);
			} catch (JSONException e) {
			}

		return value;
	}

	protected String getDefautCellStyleName() {
		return "standardcell_0";
	}

	public String getCellStyleName() {
		// A "CellStyle" parameter overrides the default "standardcell_0"; subclasses can override
		// getDefautCellStyleName to change that default.
		String cellStyleName = getParameterValue("CellStyle");

		if (cellStyleName == null)
			cellStyleName = getDefautCellStyleName();

		return cellStyleName;
	}

}

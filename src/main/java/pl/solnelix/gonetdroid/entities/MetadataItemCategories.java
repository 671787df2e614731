/*
 * Keeps an ordered list of named categories, lets each be shown or hidden, and converts between a
 * position among all categories and a position among only the visible ones. The list is created by
 * the first addIfNotExists and is parceled as a whole.
 */
package pl.solnelix.gonetdroid.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MetadataItemCategories implements Parcelable
{
	private List<MetadataItemCategory> items;

	public MetadataItemCategories() {}

	public MetadataItemCategories(Parcel in)
	{
		readFromParcel(in);
	}

	/**
	 * Matches names case-insensitively and returns the existing position, e.g. adding "Main" after
	 * "main" returns 0. Otherwise it appends a new category whose index is the current size, so
	 * indexes equal positions while categories are only appended.
	 */
	public int addIfNotExists(String name)
	{
		if (items == null)
			items = new ArrayList<MetadataItemCategory>();
		int i = 0;
		MetadataItemCategory mic = null;
		for (MetadataItemCategory m : items)
		{
			if (m.getName().equalsIgnoreCase(name))
				return i;
			i++;
		}
		mic = new MetadataItemCategory(name, items.size(), false);
		items.add(mic);
		return mic.getIndex();

	}
	
	public void setVisible(int index, boolean visible)
	{
		if (items != null && index >= 0 && index < items.size())
		{
			MetadataItemCategory item = items.get(index);
			if (item != null)
			item.setVisible(visible);
		}
	}
	
	public MetadataItemCategory get(int index)
	{
		return items == null || index < 0 || index >= items.size() ? null : items.get(index);
	}
	
	public int getCount()
	{
		return items == null ? 0 : items.size();
	}
	
	public String getName(int index)
	{
		String result = "";
		if (items != null)
		{
			MetadataItemCategory mic = items.get(index);
			if (mic != null)
				result = mic.getName();
		}
		return result;
	}
	
	public int getVisibleCount()
	{
		int result = 0;
		if (items == null)
			result = 0;
		else
		{
			for (int i = 0; i < items.size(); i++)
				if (items.get(i).isVisible())
					result++;
		}
		return result;
	}

	/**
	 * Returns the index unchanged when every category is visible. Otherwise it counts visible
	 * entries starting from -1: with visibility [true, false, true], visibleIndex 1 maps to 2. No
	 * match gives -1.
	 */
	public int visibleIndexToCategoryIndex(int visibleIndex)
	{
		if (getCount() != getVisibleCount())
		{
			int visible = -1;
			for (int i = 0; i < getCount(); i++)
			{
				MetadataItemCategory mic = get(i); 
				if (mic.isVisible())
					visible++;
				if (visible == visibleIndex)
					return i;
			}
			return -1;
		}
		else
			return visibleIndex;
	}

	/**
	 * Subtracts the hidden categories that come before categoryIndex: with [true, false, true],
	 * index 2 has one hidden before it and maps to 1.
	 */
	public int categoryIndexToVisibleIndex(int categoryIndex)
	{
		if (getCount() != getVisibleCount())
		{
			int unvisible = 0;
			for (int i = 0; i < getCount(); i++)
				if (i < categoryIndex)
				{
					MetadataItemCategory mic = get(i); 
					if (!mic.isVisible())
						unvisible++;
				}
			return categoryIndex - unvisible;
		}
		else
			return categoryIndex;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeList(items);
	}

	/**
	 * Always leaves a non-null list, even for a parcel written before any category was added.
	 */
	private void readFromParcel(Parcel in)
    {
        items = new ArrayList<MetadataItemCategory>();
        in.readList(items, MetadataItemCategory.class.getClassLoader());
    }

    public static final Parcelable.Creator<MetadataItemCategories> CREATOR = new Parcelable.Creator<MetadataItemCategories>()
    {
        @Override
        public MetadataItemCategories createFromParcel(Parcel in)
        {
            return new MetadataItemCategories(in);
        }

        @Override
        public MetadataItemCategories[] newArray(int size)
        {
            return new MetadataItemCategories[size];
        }
    };
}

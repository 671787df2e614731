package pl.solnelix.gonetdroid.entities;

import android.os.Parcel;
import android.os.Parcelable;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;

/**
 * One group of a grouped DataSet: the rows dataStartIndex..dataEndIndex, shown from display
 * position positionStartIndex as a header, the rows and, when values is not null, a footer with
 * the summary values. The grand total uses id -100 and zero indexes.
 */
public class GroupInfo implements Parcelable {
	private int id;
	private String value;
	private int dataStartIndex;
	private int dataEndIndex;
	private int positionStartIndex;
	private double[] values;
	private int summaryId;

	public GroupInfo(int id, String value, int dataStartIndex, int dataEndIndex, int positionStartIndex, double[] values, int summaryId) {
		this.id = id;
		this.value = value;
		this.dataStartIndex = dataStartIndex;
		this.dataEndIndex = dataEndIndex;
		this.positionStartIndex = positionStartIndex;
		this.values = values;
		this.summaryId = summaryId;
	}

	public int getId() {
		return id;
	}

	public String getValue() {
		return value;
	}

	public int getCount() {
		return dataEndIndex - dataStartIndex + 1;
	}

	public int getDataStartIndex() {
		return dataStartIndex;
	}

	public int getPositionStartIndex() {
		return positionStartIndex;
	}

	/**
	 * The footer's position, or the last row's when there is no footer: a header at 4 with 3 rows
	 * and a footer ends at 8.
	 */
	public int getPositionEndIndex() {
		return positionStartIndex + getCount() + (values != null ? 1 : 0);
	}

	/**
	 * Null when the group has no footer.
	 */
	public double[] getValues() {
		return values;
	}

	public int getSummaryId() {
		return summaryId;
	}

	/**
	 * One value per line, each in the format of the matching summary item, or "0.00" when it has
	 * none.
	 */
	public String getText(Summary summary) {
		String text = "";
		if (values != null)
			for (int i = 0; i < values.length; i++) {
				String format = summary != null && i < summary.size() ? summary.get(i).getFormat() : null;
				if (Utils.isEmpty(format)) format = "0.00";
				text += Utils.formatFloat(values[i], format) + Const.Str.CRLF;
			}
		return text.trim();
	}

	// Parcelable
	public GroupInfo(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(value);
		dest.writeInt(dataStartIndex);
		dest.writeInt(dataEndIndex);
		dest.writeInt(positionStartIndex);
		dest.writeDoubleArray(values);
		dest.writeInt(summaryId);
	}

	private void readFromParcel(Parcel in) {
		id = in.readInt();
		value = in.readString();
		dataStartIndex = in.readInt();
		dataEndIndex = in.readInt();
		positionStartIndex = in.readInt();
		values = in.createDoubleArray();
		summaryId = in.readInt();
	}

	public static final Parcelable.Creator<GroupInfo> CREATOR = new Parcelable.Creator<GroupInfo>() {
		public GroupInfo createFromParcel(Parcel in) {
			return new GroupInfo(in);
		}

		public GroupInfo[] newArray(int size) {
			return new GroupInfo[size];
		}
	};
}

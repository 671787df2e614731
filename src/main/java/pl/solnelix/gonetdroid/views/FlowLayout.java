/*
 * Lays children out left to right and wraps to a new row when the next child would run past the
 * available width, using horizontal and vertical spacing from each child's own LayoutParams.
 * onMeasure decides the rows, records each child's row in childRow, widens stretchable children
 * through justifyRow and adds up the row heights. onLayout then places the children using those
 * recorded rows. setStretched switches a container child's inner views between MATCH_PARENT and
 * their natural widths, which it remembers in innerWidths.
 */
package pl.solnelix.gonetdroid.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.WeakHashMap;

/*
 * FlowLayout - układa dzieci kolejno w wierszach, przenosząc do nowego
 * wiersza te, które się nie mieszczą. Dzieci z ustawionym stretchPriority
 * mogą być rozciągane na wolną szerokość wiersza.
 */
public class FlowLayout extends ViewGroup {
	public FlowLayout (Context context) {
		super(context);
	}

	public FlowLayout (Context context, AttributeSet attrs) {
		super(context,  attrs);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public final int horizontal_spacing;
		public final int vertical_spacing;

		// W rzędzie rozciągane są dzieci o najniższej wartości; Integer.MAX_VALUE - bez rozciągania
		public int stretchPriority = Integer.MAX_VALUE;

		/**
		 * Konstruktor
		 * @param horizontal_spacing Poziome odstępy pomiędzy pozycjami w pikselach
		 * @param vertical_spacing Pionowe odstępy pomiędzy rzędami w pikselach
		 */
		public LayoutParams(int horizontal_spacing, int vertical_spacing) {
			super(0, 0);
			this.horizontal_spacing = horizontal_spacing;
			this.vertical_spacing = vertical_spacing;
		}
	}

	private int line_height;
	/**
	 * Row index of each child from the last onMeasure, -1 for GONE children; onLayout uses it only
	 * while the child count still matches.
	 */
	private int[] childRow = new int[0];

	// Szerokości naturalne dzieci przed rozciągnięciem (do przywracania)
	private final WeakHashMap<View, Integer> innerWidths = new WeakHashMap<>();

	@SuppressLint({ "Assert", "DrawAllocation" })
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		assert (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED);
		int width = MeasureSpec.getSize(widthMeasureSpec)  - getPaddingLeft() - getPaddingRight();
		int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
		int count = getChildCount();
		int line_height = 0;

		int xpos = getPaddingLeft();
		int ypos = getPaddingTop();

		// Przy pionowym AT_MOST dzieci mierzone są z limitem wysokości,
		// w pozostałych przypadkach bez ograniczeń (UNSPECIFIED)
		int childHeightMeasureSpec;
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
			childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
		} else {
			childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}

		// Rebuilt on every measure so the indices match the current children.
		childRow = new int[count];
		ArrayList<ArrayList<View>> rows = new ArrayList<>();
		ArrayList<View> row = null;

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			childRow[i] = -1;
			if (child.getVisibility() == GONE) continue;

			LayoutParams lp = (LayoutParams) child.getLayoutParams();

			if (lp.stretchPriority != Integer.MAX_VALUE) {
				// Na nowo mierzony element: przywróć naturalną szerokość
				setStretched(child, false);
			}

			// Pierwszy pomiar - naturalna szerokość, limit: cała szerokość
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
					childHeightMeasureSpec);

			if (lp.stretchPriority != Integer.MAX_VALUE &&
					((child.getMeasuredWidthAndState() & MEASURED_STATE_TOO_SMALL) != 0)) {
				// Dziecko nie zmieściło się w pełnej szerokości - pomiar EXACTLY,
				// dzięki czemu dzieci wewnątrz (np. LinearLayout weight) policzą się poprawnie
				setStretched(child, true);
				child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						childHeightMeasureSpec);
			}

			int childw = child.getMeasuredWidth();

			// A new row starts at the first visible child, or when the child would pass the width
			// and the row already holds something, so a child wider than the whole row still gets
			// a row of its own. E.g. with no padding, width 300, widths 120 and spacing 10, xpos
			// goes 0, 130, 260, and the third child starts row two because 260+120>300.
			if (row == null || ((xpos + childw > getPaddingLeft() + width)
					&& (xpos > getPaddingLeft()))) {
				xpos = getPaddingLeft();
				row = new ArrayList<>();
				rows.add(row);
			}
			row.add(child);
			childRow[i] = rows.size() - 1;
			// Spacing is added after every child, including the last one in a row, but it only
			// matters for the fit test of the next child.
			xpos += lp.horizontal_spacing + childw;
		}

		// rozciągnięcie dzieci w niepełnych rzędach
		for (ArrayList<View> r : rows) {
			justifyRow(r, width, childHeightMeasureSpec);
		}

		// wysokość: suma wysokości rzędów (z rzeczywistych dzieci)
		int rowIndex = -1;
		// Walks the children in order and closes a row's height when the row index changes; the
		// last row's height is added when the total height is computed below.
		for (int i = 0; i < count; i++) {
			if (childRow[i] < 0) continue;
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			if (childRow[i] != rowIndex) {
				if (rowIndex >= 0) ypos += line_height;
				rowIndex = childRow[i];
				line_height = 0;
			}
			// A row is as tall as its tallest child plus that child's vertical spacing.
			line_height = Math.max(line_height, child.getMeasuredHeight() + lp.vertical_spacing);
		}
		this.line_height = line_height;

		// UNSPECIFIED takes the content height, AT_MOST takes it only when it is below the limit,
		// and EXACTLY keeps the given height.
		height = MeasureSpec.getSize(heightMeasureSpec);
		int totalHeight = ypos + line_height + getPaddingBottom();
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			height = totalHeight;
		} else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
			if (totalHeight < height) {
				height = totalHeight;
			}
		}

		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
	}

	/** Rozciąga wszystkie dzieci o najniższym priorytecie w rzędzie, wypełniając resztę szerokości */
	private void justifyRow(ArrayList<View> row, int width, int childHeightMeasureSpec) {
		// Spacing counts only between children, e.g. width 300 with widths 80 and 100 and spacing
		// 10 gives used 190 and extra 110.
		int used = 0;
		int best = Integer.MAX_VALUE;
		for (int i = 0; i < row.size(); i++) {
			View child = row.get(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth();
			used += w + (i < row.size() - 1 ? lp.horizontal_spacing : 0);
			best = Math.min(best, lp.stretchPriority);
		}
		int extra = width - used;
		// Nothing grows when the row is already full or when no child in it is stretchable.
		if (extra <= 0 || best == Integer.MAX_VALUE) return;

		ArrayList<View> grow = new ArrayList<>();
		for (View child : row) {
			if (((LayoutParams) child.getLayoutParams()).stretchPriority == best) {
				grow.add(child);
			}
		}
		// Integer division; the remainder goes to the last growing child, e.g. extra 101 over two
		// children gives 50 and 51.
		int share = extra / grow.size();
		for (int i = 0; i < grow.size(); i++) {
			View child = grow.get(i);
			int w = child.getMeasuredWidth() + share +
					(i == grow.size() - 1 ? extra - share * grow.size() : 0);
			// Inner views switch to MATCH_PARENT before the EXACTLY measure so they fill the
			// widened container.
			setStretched(child, true);
			child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					childHeightMeasureSpec);
		}
	}

	/** Rozciąga/przywraca naturalne szerokości dzieci wewnątrz dziecka-kontenera */
	private void setStretched(View child, boolean stretched) {
		// Only containers have inner widths to change; other views are left as they are.
		if (!(child instanceof ViewGroup)) return;
		ViewGroup g = (ViewGroup) child;
		for (int i = 0; i < g.getChildCount(); i++) {
			View c = g.getChildAt(i);
			ViewGroup.LayoutParams p = c.getLayoutParams();
			if (p == null) continue;
			Integer original = innerWidths.get(c);
			// The first width seen is stored once and reused, so repeated stretching never
			// replaces the natural value with MATCH_PARENT.
			if (original == null) {
				original = p.width;
				innerWidths.put(c, original);
			}
			p.width = stretched ? ViewGroup.LayoutParams.MATCH_PARENT : original;
		}
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		// Default params give one pixel of spacing on both axes.
		return new LayoutParams(1, 1);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Only this class's LayoutParams pass, and the casts in onMeasure and onLayout depend on
		// that.
		return p instanceof LayoutParams;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		int width = r - l;
		int xpos = getPaddingLeft();
		int ypos = getPaddingTop();
		int row_height = 0;
		int rowIndex = -1;
		// When children were added or removed since the last measure, the recorded rows no longer
		// line up, and wrapping falls back to the same width test that onMeasure uses.
		boolean measuredRows = (childRow.length == count);

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;

			int childw = child.getMeasuredWidth();
			int childh = child.getMeasuredHeight();
			LayoutParams lp = (LayoutParams) child.getLayoutParams();

			boolean newLine;
			if (measuredRows && childRow[i] >= 0) {
				// A change of row index is the only line break here, so the widths stretched
				// during measuring cannot cause a different wrap.
				newLine = (rowIndex >= 0 && childRow[i] != rowIndex);
				rowIndex = childRow[i];
			} else {
				newLine = ((xpos + childw > width - getPaddingRight()) && (xpos > getPaddingLeft()));
			}

			if (newLine) {
				xpos = getPaddingLeft();
				ypos += row_height;
				row_height = 0;
			}
			child.layout(xpos, ypos, xpos + childw, ypos + childh);
			// Rows advance by the tallest child plus its spacing, matching the height added up in
			// onMeasure.
			row_height = Math.max(row_height, lp.vertical_spacing + childh);
			xpos += lp.horizontal_spacing + childw;
		}
	}

	/**
	 * Same value as the default stretchPriority; assign it to turn stretching off.
	 */
	public static final int NO_STRETCH = Integer.MAX_VALUE;
}

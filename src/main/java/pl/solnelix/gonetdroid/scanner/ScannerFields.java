package pl.solnelix.gonetdroid.scanner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.Value;

public final class ScannerFields
{
	public static final String CAPTION_SCAN = "Skanuj kod";
	public static final String CAPTION_FIELDS = "Skanuj do kolejnych pól";
	public static final String CAPTION_MANUAL = "Wpisz ręcznie";
	public static final String EXTRA_SCAN = "scan";

	private ScannerFields() {  }

	/** Edytowalne, widoczne pole tekstowe (typ 1 lub 11) poza podtypami 15, 18 i 21. */
	public static boolean isScannable(MetadataItem field)
	{
		if (field == null || field.getReadOnly() || !field.getVisible()) return false;
		if (field.getType() != Const.ValueTypes.STRING && field.getType() != Const.ValueTypes.WIDESTRING) return false;
		switch (field.getSubType())
		{
			case Const.SubTypes.DETAIL:
			case Const.SubTypes.STR_URI:
			case Const.SubTypes.STR_FILENAME:
				return false;
			default:
				return true;
		}
	}

	/** Ciąg: klikany + kolejne zeskanowalne pola tej samej zakładki ("Skanuj do kolejnych pól"). */
	public static ArrayList<MetadataItem> targets(List<MetadataItem> fields, MetadataItem start)
	{
		// Null, not an empty list, signals that the clicked field cannot be scanned at all.
		if (!isScannable(start)) return null;
		ArrayList<MetadataItem> r = new ArrayList<>();
		r.add(start);
		if (fields == null) return r;
		boolean after = false;
		for (int i = 0; i < fields.size(); i++)
		{
			MetadataItem f = fields.get(i);
			// Matching is by identity, so start must be the very instance held in fields. Fields
			// before it are skipped, and if it is absent only start is returned.
			if (f == start) { after = true; continue; }
			if (after && f.getCategoryIndex() == start.getCategoryIndex() && isScannable(f))
				r.add(f);
		}
		return r;
	}

	/** Dopisuje do opcji "Skanuj kod" i, przy wielu polach, "Skanuj do kolejnych pól". */
	public static String[] addOptions(String[] base, List<MetadataItem> targets)
	{
		ArrayList<String> r = new ArrayList<>();
		if (base != null) for (int i = 0; i < base.length; i++) r.add(base[i]);
		if (targets != null && !targets.isEmpty())
		{
			r.add(CAPTION_SCAN);
			if (targets.size() > 1) r.add(CAPTION_FIELDS);
		}
		return r.toArray(new String[r.size()]);
	}

	public static ScannerConfig config(List<MetadataItem> targets)
	{
		// A single target yields the single-field config with its caption as prompt; a null list
		// throws.
		if (targets.size() == 1)
		{
			ScannerConfig c = ScannerConfig.single();
			c.prompt = targets.get(0).getCaption();
			return c;
		}
		String[] labels = new String[targets.size()];
		for (int i = 0; i < labels.length; i++) labels[i] = targets.get(i).getCaption();
		return ScannerConfig.fields(labels);
	}

	/**
	 * Tekst skanu jako Value pola: wielkość liter wg podtypu (3 - wielkie, 4 - małe),
	 * przycięcie do maksymalnej długości pola.
	 */
	public static Value toValue(MetadataItem field, String text)
	{
		String v = text;
		// Case is changed before truncation, so the length limit counts the converted text.
		if (field.getSubType() == Const.SubTypes.STR_UPPERCASE) v = v.toUpperCase(Utils.getLocale());
		else if (field.getSubType() == Const.SubTypes.STR_LOWERCASE) v = v.toLowerCase(Utils.getLocale());
		if (field.getMaxLen() > 0) v = Utils.left(v, field.getMaxLen());
		return Value.getValue(v, 1);
	}

	/** Blok "scan" z Extra pola (null = brak). */
	public static JSONObject scanExtra(MetadataItem field)
	{
		JSONObject ej = field == null ? null : field.getExtraJSONObject();
		return ej == null ? null : ej.optJSONObject(EXTRA_SCAN);
	}

	private static boolean isMemo(MetadataItem field)
	{
		return field.getType() == Const.ValueTypes.MEMO || field.getType() == Const.ValueTypes.WIDEMEMO;
	}

	/**
	 * Czy pole ma blok "scan" w Extra i da się do niego skanować
	 * (edytowalne, widoczne, pamięciowe albo zeskanowalne).
	 */
	public static boolean isScanField(MetadataItem field)
	{
		return scanExtra(field) != null && !field.getReadOnly() && field.getVisible()
				&& (isMemo(field) || isScannable(field));
	}
	/** Czy skan ma startować automatycznie - domyślnie tak. */
	public static boolean isAutoScan(MetadataItem field)
	{
		// isScanField has already checked the "scan" block, so scanExtra is non-null here. A
		// missing "auto" key counts as true.
		return ScannerFields.isScanField(field) && scanExtra(field).optBoolean("auto", true);
	}

	private static boolean isNumber(MetadataItem field)
	{
		switch (field.getType())
		{
			case Const.ValueTypes.INTEGER:
			case Const.ValueTypes.DOUBLE:
			case Const.ValueTypes.CURRENCY:
				return Utils.isEmpty(field.getDictionary()) && !field.getReadOnly();
			default:
				return false;
		}
	}

	/** Value ilościowe wg typu pola (całkowite dla typu 2). */
	public static Value qtyValue(MetadataItem field, int qty)
	{
		// Type 2 gets an integer value, other number types a double, so 3 becomes 3.0.
		return field.getType() == Const.ValueTypes.INTEGER
				? Value.getValue(qty, field.getType())
				: Value.getValue((double)qty, field.getType());
	}

	/**
	 * Rozcina tekst zeskanowany według separatora ilości.
	 * @return [tekst towaru, ilość] - ilość 1 gdy separatora/liczby brak.
	 */
	public static String[] splitQty(String text, String sep)
	{
		// The last separator wins and one at index 0 is ignored. With sep "*", "AB*C*12" gives
		// ["AB*C", "12"], while "AB*x" and "*5" stay whole with quantity "1".
		int p = sep == null || sep.length() == 0 ? -1 : text.lastIndexOf(sep);
		if (p > 0)
		{
			String q = text.substring(p + sep.length()).trim();
			if (q.matches("\\d+")) return new String[] { text.substring(0, p), q };
		}
		return new String[] { text, "1" };
	}

	/**
	 * Pełny obraz skanu pola: konfiguracja z bloku "scan" z Extra, pola docelowe,
	 * tryb dopisywania i ewentualne pole ilości.
	 */
	public static final class FieldScan
	{
		public ScannerConfig config;
		public boolean append;
		public boolean many;
		public ArrayList<MetadataItem> targets;
		public MetadataItem qtyTarget;
	}

	public static FieldScan fieldScan(List<MetadataItem> fields, MetadataItem field)
	{
		JSONObject o = scanExtra(field);
		FieldScan fs = new FieldScan();
		fs.config = ScannerConfig.fromJSON(o);
		// pole pamięciowe zawsze dopisuje, pozostałe wg "append"
		fs.append = isMemo(field) || (o != null && o.optBoolean("append", false));
		// Mode 0 is filled in: mode 2 for memo fields, with a 1500 delay only when "delay" is not
		// given, otherwise mode 1.
		if (fs.config.mode == 0)
		{
			if (isMemo(field))
			{
				fs.config.mode = 2;
				if (o == null || !o.has("delay")) fs.config.delay = 1500;
			}
			else
				fs.config.mode = 1;
		}
		fs.targets = new ArrayList<>();
		// Mode 3 applies only to non-memo fields; a memo field set to mode 3 falls back to mode 2
		// below.
		if (fs.config.mode == 3 && !isMemo(field))
		{
			// lista kluczy "fields" wyznacza pola i ich kolejność; bez niej - kolejne pola z zakładki
			JSONArray keys = o == null ? null : o.optJSONArray("fields");
			if (keys != null && fields != null)
				for (int i = 0; i < keys.length(); i++)
				{
					MetadataItem t = find(fields, keys.optString(i));
					// Keys match case-insensitively. Unknown or unscannable fields are dropped,
					// but the clicked field is kept even if it is not scannable. A repeated key
					// adds the field twice.
					if (t != null && (t == field || isScannable(t))) fs.targets.add(t);
				}
			else
			{
				ArrayList<MetadataItem> t = targets(fields, field);
				if (t != null) fs.targets.addAll(t);
			}
			// Targets are never empty, so the labels built below always have at least one entry.
			if (fs.targets.isEmpty()) fs.targets.add(field);
			// etykiety z captionów pól, gdy brak ich albo liczba nie zgadza się z liczbą pól
			if (fs.config.labels == null || fs.config.labels.length != fs.targets.size())
			{
				fs.config.labels = new String[fs.targets.size()];
				for (int i = 0; i < fs.targets.size(); i++) fs.config.labels[i] = fs.targets.get(i).getCaption();
			}
			fs.many = true;
		}
		else
		{
			if (fs.config.mode == 3) fs.config.mode = 2;
			fs.targets.add(field);
		}
		String s = o == null ? "" : o.optString("qtyField", "");
		// A quantity field is used only for a single non-memo target. It must be an editable
		// number field without a dictionary, and it forces mode 1 with quantity 1 when none is
		// set.
		if (!fs.many && !isMemo(field) && s.length() > 0 && fields != null)
		{
			MetadataItem q = find(fields, s);
			if (q != null && isNumber(q))
			{
				fs.qtyTarget = q;
				fs.config.mode = 1;
				if (fs.config.qty == 0) fs.config.qty = 1;
			}
		}
		if (Utils.isEmpty(fs.config.prompt) && !fs.many) fs.config.prompt = field.getCaption();
		return fs;
	}

	private static MetadataItem find(List<MetadataItem> fields, String key)
	{
		for (int i = 0; i < fields.size(); i++)
			if (fields.get(i).getKey() != null && fields.get(i).getKey().equalsIgnoreCase(key)) return fields.get(i);
		return null;
	}

	/** Łączy zeskanowane teksty w kolejne linie, opcjonalnie za dotychczasową treścią. */
	public static String combine(String old, List<String> texts, boolean append)
	{
		StringBuilder sb = new StringBuilder();
		// Null texts are skipped and newlines go only between entries: old "A" with texts ["B",
		// null, "C"] and append gives "A\nB\nC".
		if (append && !Utils.isEmpty(old)) sb.append(old);
		for (int i = 0; i < texts.size(); i++)
			if (texts.get(i) != null)
			{
				if (sb.length() > 0) sb.append('\n');
				sb.append(texts.get(i));
			}
		return sb.toString();
	}
}

/*
 * Turns metadata items and numeric type/mode pairs into integer icon numbers, then turns those
 * numbers into drawable resource ids. getIco and getFieldIco choose the number. getIcoResId,
 * getPngResId, setImage and setImagePng resolve it through two SparseIntArray tables held by a
 * lazily created single instance: items maps numbers to PNG drawables and is filled in the
 * constructor, and vectors maps numbers to vector drawables and is filled by IcoVectors.fill.
 * getCurrentResId and toPng go the other way, from a resource id back to a number. Because
 * isClassic returns false, any number that has a PNG entry resolves to its vector drawable when
 * one exists.
 */
package pl.solnelix.gonetdroid.ui;

import android.util.SparseIntArray;
import android.widget.ImageView;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.MetadataItem;

/**
 * All state sits in the single instance reached through getInstance, so every static lookup below
 * works on the same two tables.
 */
public class IcoHelper {
    /**
     * Icon number to vector drawable id; IcoVectors.fill populates it in the constructor, and 220
     * is only an initial capacity hint.
     */
    private SparseIntArray vectors = new SparseIntArray(220);
    /**
     * Icon number to PNG drawable id; each key equals the digits in the drawable name (0x326 is
     * 806, which maps to ico806), and nothing outside the constructor writes to it.
     */
    private SparseIntArray items;

    private static IcoHelper instance;

    /**
     * Builds the instance on the first call, so that first lookup also pays for filling both
     * tables; later calls return the same object.
     */
    public static IcoHelper getInstance() {
        return instance == null ? (instance = new IcoHelper()) : instance;
    }

    /**
     * Picks an icon number from a table id (type) and a mode: modes 0 and 6 share one table, modes
     * 1 to 3 share another, and any other mode gives -1. Unlisted types give -1 and callers treat
     * a negative result as no match. For example getIco(52, 0) is 425, getIco(52, 3) is 424 and
     * getIco(52, 7) is -1.
     */
    public static int getIco(int type, int mode) {
        // tables 34, 69 and 94 keep this default icon
        int ico = 358;

        switch (mode) {
        case 0:
        case 6:
            switch (type) {
            case Const.TableId.T_DOKUMENTY:
                ico = 952;
                break;
            case Const.TableId.T_FAKDETAIL:
            case Const.TableId.T_FAKHEAD:
            case Const.TableId.T_FAKWPLATY:
                ico = 5;
                break;
            case Const.TableId.T_GRUPYADRESATOW:
                ico = 914;
                break;
            case Const.TableId.T_GRUPYINWESTYCJI:
                ico = 916;
                break;
            case Const.TableId.T_INWESTYCJA:
                ico = 806;
                break;
            case Const.TableId.T_INWESTYCJAETAP:
                ico = 114;
                break;
            case Const.TableId.T_KONTAKTY:
                ico = 415;
                break;
            case Const.TableId.T_KONTRAHENT:
                ico = 948;
                break;
            case Const.TableId.T_KORESPONDENCJA:
            case Const.TableId.T_KORESPONDENCJADZIENNIK_OK:
                ico = 362;
                break;
            case Const.TableId.T_NOTATKI:
                ico = 536;
                break;
            case Const.TableId.T_OPERATOR:
                ico = 666;
                break;
            case Const.TableId.T_POCZTAHEAD:
            case Const.TableId.T_POCZTAKONF:
            case Const.TableId.T_ADRESYEMAIL:
                break;
            case Const.TableId.T_SLOWNIK:
                ico = 924;
                break;
            case Const.TableId.T_TOWARY:
                ico = 692;
                break;
            case Const.TableId.T_WIADOMOSCBODY:
            case Const.TableId.T_WIADOMOSCHEAD_OK:
                ico = 950;
                break;
            case Const.TableId.T_ZADANIA:
                ico = 156;
                break;
            case Const.TableId.T_ZALACZNIKI:
                ico = 965;
                break;
            case Const.TableId.T_ZAMDETAIL:
            case Const.TableId.T_ZAMHEAD:
            case Const.TableId.T_ZAMDETAILDOST:
                ico = 425;
                break;
            case Const.TableId.T_ZASOBY:
                ico = 954;
                break;
            case Const.TableId.T_ZASOBYREZERWACJE:
            case Const.TableId.T_ZASOBYREZERWACJEDETAIL:
                ico = 956;
                break;
            case Const.TableId.T_URZADZENIA:
                ico = 447;
                break;
            case Const.TableId.T_INSTALACJE:
                ico = 444;
                break;
            case Const.TableId.T_URZADZENIADANE:
                ico = 935;
                break;
            case Const.TableId.T_PRZEGLADY:
                ico = 448;
                break;
            case Const.TableId.T_KONTRAHENCIINSTALACJE:
                ico = 452;
                break;
            case Const.TableId.T_MIEJSCAINSTALACJI:
                ico = 443;
                break;
            case Const.TableId.T_OPERATORZYPOWIAZANI:
                ico = 918;
                break;
            case Const.TableId.T_WYDRUKI:
                ico = 188;
                break;
            case Const.TableId.T_ZWZADANIA:
                ico = 840;
                break;
            case Const.TableId.T_MAGHEAD:
            case Const.TableId.T_MAGDETAIL:
                ico = 514;
                break;
            case Const.TableId.T_WALUTY:
                ico = 638;
                break;
            case Const.TableId.T_KURSY:
                ico = 555;
                break;
            case Const.TableId.T_KURSYWALUT:
                ico = 654;
                break;
            case Const.TableId.T_KOLORY:
                ico = 963;
                break;
            case Const.TableId.T_INWESTYCJATOWARY:
                ico = 762;
                break;
            case Const.TableId.T_TOWARYPOWIAZANE:
                ico = 792;
                break;
            case Const.TableId.T_KONTRAHENTTOWARY:
                ico = 797;
                break;
            case Const.TableId.T_PLANY:
                ico = 799;
                break;
            case Const.TableId.T_PLANY_MNOZNIKI:
            case Const.TableId.T_PLANY_WAGI:
                ico = 520;
                break;
            case Const.TableId.T_PLANY_POZYCJE:
                ico = 802;
                break;
            case Const.TableId.T_PLANY_KONTRAHENCI:
                ico = 800;
                break;
            case Const.TableId.T_PLANY_TOWARY:
                ico = 801;
                break;
            case Const.TableId.T_ZADANIAPRACE:
                ico = 152;
                break;
            case Const.TableId.T_ZADANIATOWARY:
                ico = 67;
                break;
            case Const.TableId.T_KSEFKONF:
            case Const.TableId.T_KSEF:
                ico = 4;
                break;
            case Const.TableId.T_AIKONF:
                ico = 793;
                break;
            case Const.TableId.T_AICHATHEAD:
            case Const.TableId.T_AICHATDETAIL:
                ico = 909;
                break;
            case Const.TableId.T_AIAKCJE:
                ico = 908;
                break;
            case Const.TableId.T_AITOOLHEAD:
            case Const.TableId.T_AITOOLDETAIL:
            case Const.TableId.T_AITOOLGRUPY:
                ico = 164;
                break;
            // Setting -1 here overrides the 358 start value, so only the listed types, 34, 69 and
            // 94 included, return a non-negative number.
            default:
                ico = -1;
                break;
            }
            break;

        // This table reuses some numbers from the first (70 gives 188, 112 and 113 give 520, 126
        // and 127 give 4) but differs for most types, e.g. 21 gives 805 here against 806 above.
        case 1:
        case 2:
        case 3:
            switch (type) {
            case Const.TableId.T_DOKUMENTY:
                ico = 751;
                break;
            case Const.TableId.T_FAKDETAIL:
                ico = 545;
                break;
            case Const.TableId.T_FAKHEAD:
                ico = 5;
                break;
            case Const.TableId.T_FAKWPLATY:
                ico = 637;
                break;
            case Const.TableId.T_GRUPYADRESATOW:
                ico = 913;
                break;
            case Const.TableId.T_GRUPYINWESTYCJI:
                ico = 915;
                break;
            case Const.TableId.T_INWESTYCJA:
                ico = 805;
                break;
            case Const.TableId.T_INWESTYCJAETAP:
                ico = 111;
                break;
            case Const.TableId.T_KONTAKTY:
                ico = 414;
                break;
            case Const.TableId.T_KONTRAHENT:
                ico = 803;
                break;
            case Const.TableId.T_KORESPONDENCJA:
            case Const.TableId.T_KORESPONDENCJADZIENNIK_OK:
                ico = 361;
                break;
            case Const.TableId.T_NOTATKI:
                ico = 535;
                break;
            case Const.TableId.T_OPERATOR:
                ico = 666;
                break;
            case Const.TableId.T_POCZTAHEAD:
            case Const.TableId.T_POCZTAKONF:
            case Const.TableId.T_ADRESYEMAIL:
                break;
            case Const.TableId.T_SLOWNIK:
                ico = 902;
                break;
            case Const.TableId.T_TOWARY:
                ico = 691;
                break;
            case Const.TableId.T_WIADOMOSCBODY:
            case Const.TableId.T_WIADOMOSCHEAD_OK:
                ico = 961;
                break;
            case Const.TableId.T_ZADANIA:
                ico = 155;
                break;
            case Const.TableId.T_ZALACZNIKI:
                ico = 543;
                break;
            case Const.TableId.T_ZAMDETAIL:
            // Unlike the first table, 51 and 90 give 417 here while 52 gets its own 424.
            case Const.TableId.T_ZAMDETAILDOST:
                ico = 417;
                break;
            case Const.TableId.T_ZAMHEAD:
                ico = 424;
                break;
            case Const.TableId.T_ZASOBY:
            case Const.TableId.T_ZASOBYREZERWACJEDETAIL:
                ico = 869;
                break;
            case Const.TableId.T_ZASOBYREZERWACJE:
                ico = 955;
                break;
            case Const.TableId.T_URZADZENIA:
                ico = 653;
                break;
            case Const.TableId.T_INSTALACJE:
                ico = 998;
                break;
            case Const.TableId.T_URZADZENIADANE:
                ico = 940;
                break;
            case Const.TableId.T_PRZEGLADY:
                ico = 993;
                break;
            case Const.TableId.T_KONTRAHENCIINSTALACJE:
                ico = 451;
                break;
            case Const.TableId.T_MIEJSCAINSTALACJI:
                ico = 764;
                break;
            case Const.TableId.T_OPERATORZYPOWIAZANI:
                ico = 917;
                break;
            case Const.TableId.T_WYDRUKI:
                ico = 188;
                break;
            case Const.TableId.T_ZWZADANIA:
                ico = 840;
                break;
            case Const.TableId.T_MAGHEAD:
            case Const.TableId.T_MAGDETAIL:
                ico = 514;
                break;
            case Const.TableId.T_WALUTY:
                ico = 638;
                break;
            case Const.TableId.T_KURSY:
                ico = 555;
                break;
            case Const.TableId.T_KURSYWALUT:
                ico = 654;
                break;
            case Const.TableId.T_KOLORY:
                ico = 848;
                break;
            case Const.TableId.T_INWESTYCJATOWARY:
                ico = 761;
                break;
            case Const.TableId.T_TOWARYPOWIAZANE:
                ico = 791;
                break;
            case Const.TableId.T_KONTRAHENTTOWARY:
                ico = 796;
                break;
            case Const.TableId.T_PLANY:
                ico = 798;
                break;
            case Const.TableId.T_PLANY_MNOZNIKI:
            case Const.TableId.T_PLANY_WAGI:
                ico = 520;
                break;
            case Const.TableId.T_PLANY_POZYCJE:
                ico = 802;
                break;
            case Const.TableId.T_PLANY_KONTRAHENCI:
                ico = 800;
                break;
            case Const.TableId.T_PLANY_TOWARY:
                ico = 801;
                break;
            case Const.TableId.T_ZADANIAPRACE:
                ico = 151;
                break;
            case Const.TableId.T_ZADANIATOWARY:
                ico = 66;
                break;
            case Const.TableId.T_KSEFKONF:
            case Const.TableId.T_KSEF:
                ico = 4;
                break;
            case Const.TableId.T_AIKONF:
                ico = 793;
                break;
            case Const.TableId.T_AICHATHEAD:
            case Const.TableId.T_AICHATDETAIL:
                ico = 909;
                break;
            case Const.TableId.T_AIAKCJE:
                ico = 908;
                break;
            case Const.TableId.T_AITOOLHEAD:
            case Const.TableId.T_AITOOLDETAIL:
            case Const.TableId.T_AITOOLGRUPY:
                ico = 164;
                break;
            default:
                ico = -1;
                break;
            }
            break;

        // An unknown mode returns -1 even for types 34, 69 and 94, because the 358 start value is
        // overwritten.
        default:
            ico = -1;
            break;
        }

        return ico;
    }

    /**
     * Chooses an icon number from the item's type and subtype, and returns -1 when no branch
     * matches: types 2 and 9 when none of their checks hit, and any type not listed below.
     */
    public static int getIco(MetadataItem mi) {
        switch (mi.getType()) {
        case Const.ValueTypes.STRING:
        case Const.ValueTypes.WIDESTRING:
            // For types 1 and 11, only subtype 21 looks at the extra value; every other subtype
            // gets 130.
            if (mi.getSubType() == Const.SubTypes.STR_FILENAME) {
                // icon depends on the file action
                switch (mi.getExtraIntValue("file", "action", 0)) {
                // When the extra value is absent, the default of 0 lands here; 0 and any unlisted
                // action both give 543.
                case 0:
                    return 543;
                case 1:
                    return 901;
                case 2:
                    return 862;
                default:
                    return 543;
                }
            } else {
                return 130;
            }

        case Const.ValueTypes.INTEGER: {
            // Mode 3 selects the second table, so a table id such as 21 returns 805 straight away;
            // a table id of 34 returns 358 and skips every subtype and dictionary check below.
            int x = getIco(mi.getTableId(), 3);
            if (x >= 0)
                return x;
            // The order of these checks matters: subtypes 6, 8 and 1 win over any dictionary,
            // "SLPRIO" is tested before subtype 15, and "DBSLOPR" must stay ahead of the "DBSL"
            // prefix test or it would get 902 instead of 666.
            if (mi.getSubType() == Const.SubTypes.INT_BIT) {
                return 959;
            } else if (mi.getSubType() == Const.SubTypes.INT_COLOR_PICKER) {
                return 848;
            } else if (mi.getSubType() == Const.SubTypes.INT_PROGRESS) {
                return 520;
            } else if (mi.getDictionary().equals("SLPRIO")) {
                return 201;
            } else if (mi.getSubType() == Const.SubTypes.DETAIL) {
                return 500;
            } else if (mi.getDictionary().equals("DBSLOPR")) {
                return 666;
            } else if (mi.getDictionary().startsWith("DBSL")) {
                return 902;
            } else if (mi.getDictionary().startsWith("DB")) {
                return 902;
            }
            // A type 2 item that matches none of the branches leaves the switch and gets -1.
            break;
        }

        case Const.ValueTypes.BOOLEAN:
            return 959;

        case Const.ValueTypes.DOUBLE:
            // Subtypes 17 and 16 get 969 when Utils.in reports a match; every other type 4 item
            // gets 860.
            if (Utils.in(mi.getSubType(), new int[] { 17, 16 })) {
                return 969;
            } else {
                return 860;
            }

        case Const.ValueTypes.DATE: {
            return 627;
        }
        case Const.ValueTypes.TIME:
        case Const.ValueTypes.DATETIME: {
            return 928;
        }
        case Const.ValueTypes.BLOB:
            // Only subtypes 13 and 14 have an icon; other type 9 items break out and get -1.
            switch (mi.getSubType()) {
            case Const.SubTypes.BLOB_SIGNATURE:
                return 781;
            case Const.SubTypes.BLOB_FOTO:
                return 862;
            }
            break;

        case Const.ValueTypes.MEMO:
        case Const.ValueTypes.WIDEMEMO:
            return 468;
        }

        return -1;
    }

    /**
     * Private so that only getInstance builds the tables. The vectors table is filled first, then
     * items. A repeated key in the puts below would replace the earlier value.
     */
    private IcoHelper() {
        IcoVectors.fill(vectors);
        items = new SparseIntArray(200);

        // Keys are the icon numbers returned by getIco and getFieldIco, mostly written in hex;
        // each entry pairs a key with the drawable whose name carries the same number in decimal.
        items.put(0x00, R.drawable.ico000);
        items.put(0x03, R.drawable.ico003);
        items.put(0x04, R.drawable.ico004);
        items.put(0x05, R.drawable.ico005);
        items.put(0x0b, R.drawable.ico011);

        items.put(0x0c, R.drawable.ico012);
        items.put(0x0d, R.drawable.ico013);
        items.put(0x0f, R.drawable.ico015);
        items.put(0x10, R.drawable.ico016);

        items.put(0x15, R.drawable.ico021);
        items.put(0x21, R.drawable.ico033);

        items.put(0x22, R.drawable.ico034);
        items.put(0x27, R.drawable.ico039);
        items.put(0x29, R.drawable.ico041);
        items.put(0x2a, R.drawable.ico042);
        items.put(0x2f, R.drawable.ico047);

        items.put(0x36, R.drawable.ico054);
        items.put(0x3e, R.drawable.ico062);
        items.put(0x3f, R.drawable.ico063);

        items.put(0x40, R.drawable.ico064);
        items.put(0x41, R.drawable.ico065);
        items.put(0x42, R.drawable.ico066);
        items.put(0x43, R.drawable.ico067);

        items.put(0x45, R.drawable.ico069);
        items.put(0x47, R.drawable.ico071);
        items.put(0x4c, R.drawable.ico076);
        items.put(0x4e, R.drawable.ico078);
        items.put(0x50, R.drawable.ico080);
        items.put(0x53, R.drawable.ico083);
        items.put(0x69, R.drawable.ico105);
        items.put(0x6d, R.drawable.ico109);
        items.put(0x6f, R.drawable.ico111);
        items.put(0x72, R.drawable.ico114);

        // Entries out of numeric order, as here, are harmless because SparseIntArray keeps its
        // keys sorted whatever the order of the puts.
        items.put(0x81, R.drawable.ico129);
        items.put(0x7a, R.drawable.ico122);
        items.put(0x7b, R.drawable.ico123);
        items.put(0x82, R.drawable.ico130);
        items.put(0x8c, R.drawable.ico140);

        items.put(0x91, R.drawable.ico145);
        items.put(0x97, R.drawable.ico151);
        items.put(0x98, R.drawable.ico152);
        items.put(0x99, R.drawable.ico153);
        items.put(0x9a, R.drawable.ico154);

        items.put(0x9b, R.drawable.ico155);
        items.put(0x9c, R.drawable.ico156);
        items.put(0xa4, R.drawable.ico164);
        items.put(0xa8, R.drawable.ico168);
        items.put(0xa9, R.drawable.ico169);

        items.put(0xb2, R.drawable.ico178);
        items.put(0xb6, R.drawable.ico182);
        items.put(0xbc, R.drawable.ico188);
        items.put(0xc0, R.drawable.ico192);

        items.put(0xc9, R.drawable.ico201);
        items.put(0xca, R.drawable.ico202);
        items.put(0xd2, R.drawable.ico210);

        items.put(0xdb, R.drawable.ico219);
        items.put(0xdc, R.drawable.ico220);
        items.put(0xdd, R.drawable.ico221);
        items.put(0xde, R.drawable.ico222);

        items.put(0xe2, R.drawable.ico226);
        items.put(0xed, R.drawable.ico237);
        items.put(0xee, R.drawable.ico238);

        items.put(0xf2, R.drawable.ico242);
        items.put(0xfa, R.drawable.ico250);

        items.put(0x105, R.drawable.ico261);
        items.put(0x106, R.drawable.ico262);

        items.put(0x107, R.drawable.ico263);
        items.put(0x109, R.drawable.ico265);
        items.put(0x10a, R.drawable.ico266);
        items.put(0x10b, R.drawable.ico267);

        items.put(0x10e, R.drawable.ico270);
        items.put(0x10f, R.drawable.ico271);
        items.put(0x111, R.drawable.ico273);

        items.put(0x120, R.drawable.ico288);
        items.put(0x15b, R.drawable.ico347);

        items.put(0x130, R.drawable.ico304);
        items.put(0x131, R.drawable.ico305);
        items.put(0x136, R.drawable.ico310);
        items.put(0x13f, R.drawable.ico319);

        items.put(0x15e, R.drawable.ico350);
        items.put(0x166, R.drawable.ico358);
        items.put(0x169, R.drawable.ico361);

        items.put(0x16a, R.drawable.ico362);
        items.put(0x16c, R.drawable.ico364);
        items.put(0x176, R.drawable.ico374);

        items.put(0x181, R.drawable.ico385);
        items.put(0x17e, R.drawable.ico382);
        items.put(0x183, R.drawable.ico387);
        items.put(0x184, R.drawable.ico388);

        items.put(0x185, R.drawable.ico389);
        items.put(0x186, R.drawable.ico390);
        items.put(0x18f, R.drawable.ico399);
        items.put(0x19e, R.drawable.ico414);

        items.put(0x190, R.drawable.ico400);
        items.put(0x192, R.drawable.ico402);
        items.put(0x19b, R.drawable.ico411);
        items.put(0x19d, R.drawable.ico413);

        items.put(0x19f, R.drawable.ico415);
        items.put(0x1a1, R.drawable.ico417);
        items.put(0x1a8, R.drawable.ico424);
        items.put(0x1a9, R.drawable.ico425);

        items.put(0x1b5, R.drawable.ico437);
        items.put(0x1bb, R.drawable.ico443);
        items.put(0x1bc, R.drawable.ico444);
        items.put(0x1bf, R.drawable.ico447);
        items.put(0x1c0, R.drawable.ico448);
        items.put(0x1c2, R.drawable.ico450);
        items.put(0x1c3, R.drawable.ico451);
        items.put(0x1c4, R.drawable.ico452);
        items.put(0x1ca, R.drawable.ico458);
        items.put(0x1cb, R.drawable.ico459);

        items.put(0x1d4, R.drawable.ico468);
        items.put(0x1d6, R.drawable.ico470);
        items.put(0x1df, R.drawable.ico479);
        items.put(0x1e5, R.drawable.ico485);

        items.put(0x1f4, R.drawable.ico500);
        items.put(0x202, R.drawable.ico514);
        items.put(0x204, R.drawable.ico516);
        items.put(0x208, R.drawable.ico520);
        items.put(0x209, R.drawable.ico521);
        items.put(0x214, R.drawable.ico532);
        items.put(0x217, R.drawable.ico535);
        items.put(0x218, R.drawable.ico536);
        items.put(0x21f, R.drawable.ico543);
        items.put(0x221, R.drawable.ico545);
        items.put(0x226, R.drawable.ico550);
        items.put(0x22b, R.drawable.ico555);
        items.put(0x23e, R.drawable.ico574);
        items.put(0x249, R.drawable.ico585);
        items.put(0x24a, R.drawable.ico586);
        items.put(0x24b, R.drawable.ico587);
        items.put(0x24d, R.drawable.ico589);
        items.put(0x25a, R.drawable.ico602);
        items.put(0x273, R.drawable.ico627);
        items.put(0x27a, R.drawable.ico634);
        items.put(0x27b, R.drawable.ico635);
        items.put(0x27d, R.drawable.ico637);
        items.put(0x27e, R.drawable.ico638);
        items.put(0x281, R.drawable.ico641);
        items.put(0x282, R.drawable.ico642);
        items.put(0x28d, R.drawable.ico653);
        items.put(0x28e, R.drawable.ico654);
        items.put(0x29a, R.drawable.ico666);
        items.put(0x2a1, R.drawable.ico673);
        items.put(0x2a2, R.drawable.ico674);
        items.put(0x2b3, R.drawable.ico691);
        items.put(0x2b4, R.drawable.ico692);
        items.put(0x2de, R.drawable.ico734);
        items.put(0x2e1, R.drawable.ico737);
        items.put(0x2e6, R.drawable.ico742);
        items.put(0x2ef, R.drawable.ico751);
        items.put(0x2f0, R.drawable.ico752);
        items.put(0x2f9, R.drawable.ico761);
        items.put(0x2fa, R.drawable.ico762);
        items.put(0x2fc, R.drawable.ico764);
        items.put(0x308, R.drawable.ico776);
        items.put(0x30d, R.drawable.ico781);
        items.put(0x317, R.drawable.ico791);
        items.put(0x318, R.drawable.ico792);
        items.put(0x319, R.drawable.ico793);
        items.put(0x31c, R.drawable.ico796);
        items.put(0x31d, R.drawable.ico797);
        items.put(0x31e, R.drawable.ico798);
        items.put(0x31f, R.drawable.ico799);
        items.put(0x320, R.drawable.ico800);
        items.put(0x321, R.drawable.ico801);
        items.put(0x322, R.drawable.ico802);
        items.put(0x323, R.drawable.ico803);
        items.put(0x325, R.drawable.ico805);
        items.put(0x326, R.drawable.ico806);
        items.put(0x32c, R.drawable.ico812);
        items.put(0x341, R.drawable.ico833);
        items.put(0x347, R.drawable.ico839);
        items.put(0x348, R.drawable.ico840);
        items.put(0x350, R.drawable.ico848);
        items.put(0x35c, R.drawable.ico860);
        items.put(0x35e, R.drawable.ico862);
        items.put(0x365, R.drawable.ico869);
        items.put(0x36a, R.drawable.ico874);
        items.put(0x36b, R.drawable.ico875);
        items.put(0x385, R.drawable.ico901);
        items.put(0x386, R.drawable.ico902);
        items.put(0x38c, R.drawable.ico908);
        items.put(0x38d, R.drawable.ico909);
        items.put(0x390, R.drawable.ico912);
        items.put(0x391, R.drawable.ico913);
        items.put(0x392, R.drawable.ico914);
        items.put(0x393, R.drawable.ico915);
        items.put(0x394, R.drawable.ico916);
        items.put(0x395, R.drawable.ico917);
        items.put(0x396, R.drawable.ico918);
        items.put(0x39c, R.drawable.ico924);
        items.put(0x3a0, R.drawable.ico928);
        items.put(0x3a7, R.drawable.ico935);
        items.put(0x3aa, R.drawable.ico938);
        items.put(0x3ab, R.drawable.ico939);
        items.put(0x3ac, R.drawable.ico940);
        items.put(0x3ae, R.drawable.ico942);
        items.put(0x3af, R.drawable.ico943);
        items.put(0x3b1, R.drawable.ico945);
        items.put(0x3b2, R.drawable.ico946);
        items.put(0x3b4, R.drawable.ico948);
        items.put(0x3b5, R.drawable.ico949);
        items.put(0x3b6, R.drawable.ico950);
        items.put(0x3b8, R.drawable.ico952);
        items.put(0x3b9, R.drawable.ico953);
        items.put(0x3ba, R.drawable.ico954);
        items.put(0x3bb, R.drawable.ico955);
        items.put(0x3bc, R.drawable.ico956);
        items.put(0x3bd, R.drawable.ico957);
        items.put(0x3be, R.drawable.ico958);
        items.put(0x3bf, R.drawable.ico959);

        // 0x3c0 to 0x3e7 cover 960 to 999 without gaps; 999 is also the fallback drawable that
        // getIcoResId and getPngResId return for unknown numbers.
        items.put(0x3c0, R.drawable.ico960);
        items.put(0x3c1, R.drawable.ico961);
        items.put(0x3c2, R.drawable.ico962);
        items.put(0x3c3, R.drawable.ico963);
        items.put(0x3c4, R.drawable.ico964);
        items.put(0x3c5, R.drawable.ico965);
        items.put(0x3c6, R.drawable.ico966);
        items.put(0x3c7, R.drawable.ico967);
        items.put(0x3c8, R.drawable.ico968);
        items.put(0x3c9, R.drawable.ico969);
        items.put(0x3ca, R.drawable.ico970);
        items.put(0x3cb, R.drawable.ico971);
        items.put(0x3cc, R.drawable.ico972);
        items.put(0x3cd, R.drawable.ico973);
        items.put(0x3ce, R.drawable.ico974);
        items.put(0x3cf, R.drawable.ico975);
        items.put(0x3d0, R.drawable.ico976);
        items.put(0x3d1, R.drawable.ico977);
        items.put(0x3d2, R.drawable.ico978);
        items.put(0x3d3, R.drawable.ico979);
        items.put(0x3d4, R.drawable.ico980);
        items.put(0x3d5, R.drawable.ico981);
        items.put(0x3d6, R.drawable.ico982);
        items.put(0x3d7, R.drawable.ico983);
        items.put(0x3d8, R.drawable.ico984);
        items.put(0x3d9, R.drawable.ico985);
        items.put(0x3da, R.drawable.ico986);
        items.put(0x3db, R.drawable.ico987);
        items.put(0x3dc, R.drawable.ico988);
        items.put(0x3dd, R.drawable.ico989);
        items.put(0x3de, R.drawable.ico990);
        items.put(0x3df, R.drawable.ico991);
        items.put(0x3e0, R.drawable.ico992);
        items.put(0x3e1, R.drawable.ico993);
        items.put(0x3e2, R.drawable.ico994);
        items.put(0x3e3, R.drawable.ico995);
        items.put(0x3e4, R.drawable.ico996);
        items.put(0x3e5, R.drawable.ico997);
        items.put(0x3e6, R.drawable.ico998);
        items.put(0x3e7, R.drawable.ico999);

        // These keys are in decimal but share one key space with the hex ones above; 0x92 is 146,
        // for example.
        items.put(35, R.drawable.ico035);
        items.put(90, R.drawable.ico090);
        items.put(0x92, R.drawable.ico146);
        items.put(218, R.drawable.ico218);
        items.put(546, R.drawable.ico546);
        items.put(648, R.drawable.ico648);
        items.put(651, R.drawable.ico651);
        items.put(667, R.drawable.ico667);
        items.put(941, R.drawable.ico941);

        items.put(850, R.drawable.ico850);
        items.put(851, R.drawable.ico851);
        items.put(852, R.drawable.ico852);
        items.put(853, R.drawable.ico853);

        items.put(0x360, R.drawable.ico864);

        items.put(0x156, R.drawable.ico342);

        items.put(0x2ba, R.drawable.ico698);
        items.put(0x2bb, R.drawable.ico699);
        items.put(0x362, R.drawable.ico866);

    }

    /**
     * Looks up the PNG first, with ico999 as the default, and only then checks vectors, using that
     * PNG as the default. Example: 806 finds ico806, and vectors.get(806, ico806) returns the
     * vector if one is registered, else the PNG. A number missing from items returns ico999 even
     * if vectors has it, and so does 999 itself, because its PNG equals the sentinel.
     */
    public static int getIcoResId(int ico) {
        int x = getInstance().items.get(ico, R.drawable.ico999);
        if (x != R.drawable.ico999 && !isClassic()) {
            return getInstance().vectors.get(ico, x);
        }
        return x;
    }

    /**
     * Returns 0 when the number has no vector; getFieldIco relies on that 0 to reject a default.
     */
    public static int getVectorResId(int ico) {
        return getInstance().vectors.get(ico, 0);
    }

    /**
     * Keeps def only when it is non-negative and has a vector drawable; otherwise it replaces def
     * with a fallback chosen by the item's type. Every branch of the switch sets a non-negative
     * value, so the result is never negative. Example: def -1, type 1, caption "Fax domowy" gives
     * 968.
     */
    public static int getFieldIco(MetadataItem mi, int def) {
        // The 201 to 902 swap runs before the vector check, so 902 is the number that gets tested
        // for a vector.
        if (def == 201 && "SLPRIO".equals(mi.getDictionary())) {
            def = 902;
        }

        if (def < 0 || getVectorResId(def) == 0) {
            switch (mi.getType()) {
            case Const.ValueTypes.STRING:
            case Const.ValueTypes.WIDESTRING: {
                // The prefixes are tried in the order listed, and the first match gives 968; a
                // field that matches none of them falls through to the "mail" test.
                if (isFieldLike(mi, "tel", "telefon", "komórk", "komork", "fax", "gsm"))
                    def = 968;// telefon
                else {
                    if (isFieldLike(mi, "mail"))
                        def = 364;
                    else
                        def = 130;
                }
                break;
            }
            case Const.ValueTypes.INTEGER:
                // Subtypes 7 and 8 take priority over the table and dictionary tests.
                if (mi.isSubType(Const.SubTypes.INT_COLOR, Const.SubTypes.INT_COLOR_PICKER)) {
                    def = 848;
                } else {
                    // A table id of 0 or more wins over a dictionary, so an item with both gets
                    // 414.
                    if (mi.getTableId() >= 0) {
                        def = 414;
                    } else if (!Utils.isEmpty(mi.getDictionary())) {
                        def = 902;
                    } else {
                        def = 860;
                    }
                }
                break;

            case Const.ValueTypes.BOOLEAN:
                def = 959;
                break;
            case Const.ValueTypes.DOUBLE:
                if (mi.isSubType(Const.SubTypes.DBL_PROC)) {
                    def = 520;
                } else if (mi.isSubType(Const.SubTypes.DBL_LAT, Const.SubTypes.DBL_LNG)) {
                    def = 969;
                } else {
                    def = 860;
                }
                break;

            case Const.ValueTypes.DATE:
                def = 627;
                break;
            case Const.ValueTypes.TIME:
            case Const.ValueTypes.DATETIME:
                def = 928;
                break;

            case Const.ValueTypes.BLOB:
                def = 862;
                break;

            case Const.ValueTypes.MEMO:
            case Const.ValueTypes.WIDEMEMO:
                def = 468;
                break;

            // Types with no case here (5, 12 and others) get the same 130 as plain text types.
            default:
                def = 130;
            }
        }
        return def;
    }

    /**
     * Reports whether the item's key or caption looks like any of the given words. Both are
     * lower-cased with Utils.getLocale, and a null key or caption is treated as empty.
     */
    private static boolean isFieldLike(MetadataItem mi, String... s) {
        String n = mi.getKey() == null ? "" : mi.getKey().toLowerCase(Utils.getLocale());
        String c = mi.getCaption() == null ? "" : mi.getCaption().toLowerCase(Utils.getLocale());
        for (String x : s) {
            // A word counts when the key starts with it or holds it after "_", or when the caption
            // starts with it or holds it after a space. So with "tel", key "home_tel" matches but
            // caption "hotel" does not.
            boolean ok = n.startsWith(x) || n.contains("_" + x) || c.startsWith(x) || c.contains(" " + x);
            // Words longer than three characters may also match anywhere, so "mail" matches
            // "email"; short words such as "tel" or "fax" are kept to word starts to avoid hits
            // inside other words.
            if (!ok && x.length() > 3) {
                ok = n.contains(x) || c.contains(x);
            }
            if (ok) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a PNG drawable id back to its icon number and resolves that number again, giving the
     * vector when one exists. indexOfValue scans linearly and takes the first key holding that
     * value; an id not found in items is returned unchanged.
     */
    public static int getCurrentResId(int item) {
        int idx = getInstance().items.indexOfValue(item);
        return idx >= 0 ? getIcoResId(getInstance().items.keyAt(idx)) : item;
    }

    /**
     * Always false, so getIcoResId always tries the vector table for numbers that have a PNG
     * entry.
     */
    public static boolean isClassic() {
        return false;
    }

    /**
     * Reads items only, ignoring vectors; unknown numbers give ico999.
     */
    public static int getPngResId(int ico) {
        return getInstance().items.get(ico, R.drawable.ico999);
    }

    /**
     * Reverse of the vector lookup: finds the icon number whose vector id equals resId, then
     * returns that number's PNG. Example: the vector registered for 806 gives ico806. An id not in
     * vectors is returned unchanged.
     */
    public static int toPng(int resId) {
        int idx = getInstance().vectors.indexOfValue(resId);
        return idx >= 0 ? getPngResId(getInstance().vectors.keyAt(idx)) : resId;
    }

    public static void setImagePng(ImageView imageView, int ico) {
        // Always shows the PNG form, whatever isClassic returns.
        imageView.setImageResource(getPngResId(ico));
    }

    public static void setImage(ImageView imageView, int ico) {
        // Shows the vector form when the number has one, else the PNG, else ico999.
        imageView.setImageResource(getIcoResId(ico));
    }

}

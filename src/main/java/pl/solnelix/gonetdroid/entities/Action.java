package pl.solnelix.gonetdroid.entities;

import android.os.Parcel;
import android.os.Parcelable;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.ui.IcoHelper;

/**
 * Menu action bound to a table. It crosses component boundaries as a Parcelable, so the field
 * order in writeToParcel and readFromParcel must stay identical.
 */
public class Action implements Parcelable {

   private int id;
   private String caption;
   private int ico;
   private int actionType;
   private int categoryId;
   private int tableId;
   private String categoryCaption;
   private int categoryIco;

   /**
    * A categoryId of zero or less marks the action as uncategorized for Actions.byCategory.
    */
   public Action(int id, String caption, int ico, int actionType, int categoryId, int tableId, String categoryCaption, int categoryIco) {
      this.id = id;
      this.caption = caption;
      this.ico = ico;
      this.actionType = actionType;
      this.categoryId = categoryId;
      this.tableId = tableId;
      this.categoryCaption = categoryCaption;
      this.categoryIco = categoryIco;
   }

   /**
    * Builds an action with no category and fills in defaults for a blank caption or unset icon.
    * Category id and icon are -1 and the category caption is "", so Actions.byCategory(-1) keeps
    * it as a standalone entry and sorting by category caption compares a non-null string.
    */
   public static Action getEmpty(int tableId, int actionType, String caption, int ico, int id) {
      // When Utils.isEmpty reports the caption empty, it is replaced by the generic caption for
      // this table and action type.
      if (Utils.isEmpty(caption)) {
         caption = getEmptyCaption(tableId, actionType);
      }
      // Zero and negative icons both count as unset, so callers pass 0 to get the table's default
      // icon.
      if (ico <= 0) {
         ico = IcoHelper.getIco(tableId, actionType);
      }
      return new Action(id, caption, ico, actionType, -1, tableId, "", -1);
   }

   /**
    * Passes "" and 0 so both defaults apply, with id -1. For example, getEmpty(21, 1) yields
    * caption "Edytuj projekt" and categoryId -1.
    */
   public static Action getEmpty(int tableId, int actionType) {
      return getEmpty(tableId, actionType, "", 0, -1);
   }

   /**
    * Maps an action type and table id to a Polish caption. Type 3 gives list titles, 0 and 6 share
    * the add captions, 1 gives edit captions and 2 gives preview captions. Every path returns a
    * non-empty string: an unknown table falls back to the type's generic word, and an unknown type
    * to "Nieokreślona akcja".
    */
   public static String getEmptyCaption(int tableId, int actionType) {
      String caption = "";

      // The outer switch picks the action type and the inner one the table. A new table needs an
      // entry in every inner switch where it should get a specific caption.
      switch (actionType) {
         case Const.ActionTypes.LIST:
            switch (tableId) {
               case 1: caption = "Dokumenty"; break;
               case 3: caption = "Pozycje faktur"; break;
               case 4: caption = "Faktury"; break;
               case 5: caption = "Wpłaty"; break;
               case 11: caption = "Osoby kontaktowe projektu"; break;
               case 13: caption = "Kontrahenci projektu"; break;
               case 21: caption = "Projekty"; break;
               case 22: caption = "Etapy projektowe"; break;
               case 24: caption = "Kontakty"; break;
               case 25: caption = "Kontrahenci"; break;
               // Tables 26 and 27 fall through to one caption, as do 44 and 45; the same pairing
               // repeats in every branch.
               case 26:
               case 27: caption = "Korespondencja"; break;
               case 31: caption = "Notatki"; break;
               case 33: caption = "Operatorzy"; break;
               case 34: caption = "Poczta e-mail"; break;
               case 42: caption = "Towary"; break;
               case 44:
               case 45: caption = "Wiadomości"; break;
               case 46: caption = "Zadania"; break;
               case 48: caption = "Załączniki"; break;
               case 51: caption = "Pozycje zamówień"; break;
               case 52: caption = "Zamówienia/oferty"; break;
               case 57: caption = "Zasoby"; break;
               case 58: caption = "Rezerwacje zasobów"; break;
               case 60: caption = "Urządzenia"; break;
               case 61: caption = "Instalacje"; break;
               case 62: caption = "Urządzenia"; break;
               case 63: caption = "Przeglądy"; break;
               case 64: caption = "Kontrahenci instalacji"; break;
               case 65: caption = "Miejsca instalacji"; break;
               case 66: caption = "Operatorzy powiązani"; break;
               case 70: caption = "Wydruki"; break;
               case 77: caption = "Zadania wsadowe"; break;
               case 78: caption = "Pozycje rezerwacji zasobów"; break;
               case 79: caption = "Dokumenty magazynowe"; break;
               case 80: caption = "Pozycje dokumentów magazynowych"; break;
               case 86: caption = "Waluty"; break;
               case 87: caption = "Kursy"; break;
               case 88: caption = "Kursu walut"; break;
               case 89: caption = "Kolory"; break;
               case 90: caption = "Realizacja pozycji zam."; break;
               case 94: caption = "Adresy e-mail"; break;
               case 96: caption = "Produkty projektu"; break;
               case 98: caption = "Towary powiązane"; break;
               case 100: caption = "Towary powiązane"; break;
               case 110: caption = "Plany i prowizje"; break;
               case 113: caption = "Warunki / mnożniki dodatkowe"; break;
               case 114: caption = "Pozycje realizacji planu"; break;
               case 116: caption = "Kontrahenci planu"; break;
               case 117: caption = "Towary planu"; break;
               case 118: caption = "Prace"; break;
               case 119: caption = "Towary powiązane"; break;
               // Any table not listed here, 69 included, gets the generic list title.
               default: caption = "Rejestr";
            }
            break;
         // Types 0 and 6 share this branch, so both produce identical add captions.
         case Const.ActionTypes.ADD:
         case Const.ActionTypes.COPY:
            switch (tableId) {
               case 1: caption = "Dodaj dokument"; break;
               case 3: caption = "Dodaj pozycję dok. handlowego"; break;
               case 4: caption = "Dodaj dokument handlowy"; break;
               case 5: caption = "Dodaj wpłatę"; break;
               case 11: caption = "Dodaj osobę do projektu"; break;
               case 13: caption = "Dodaj kontrahenta projektu"; break;
               case 21: caption = "Dodaj projekt"; break;
               case 22: caption = "Dodaj etap"; break;
               case 24: caption = "Dodaj kontakt"; break;
               case 25: caption = "Dodaj kontrahenta"; break;
               case 26:
               case 27: caption = "Dodaj korespondencję"; break;
               case 31: caption = "Dodaj notatkę"; break;
               case 33: caption = "Dodaj operatora"; break;
               case 34: caption = "Podgląd wiadomości"; break;
               case 42: caption = "Dodaj towar"; break;
               case 44:
               case 45: caption = "Dodaj wiadomość"; break;
               case 46: caption = "Dodaj zadanie"; break;
               case 48: caption = "Dodaj załącznik"; break;
               case 51: caption = "Dodaj poz. zamówienia"; break;
               case 52: caption = "Dodaj zam./ofertę"; break;
               case 57: caption = "Dodaj zasób"; break;
               case 58: caption = "Dodaj rezerwację"; break;
               case 60: caption = "Dodaj urządzenie"; break;
               case 61: caption = "Dodaj instalację"; break;
               case 62: caption = "Dodaj dane urządzenia"; break;
               case 63: caption = "Dodaj przegląd"; break;
               case 64: caption = "Dodaj kontrahenta instalacji"; break;
               case 65: caption = "Dodaj miejsce instalacji"; break;
               case 66: caption = "Dodaj operatora powiązanego"; break;
               case 69: caption = "Dodaj konfigurację poczty"; break;
               case 70: caption = "Dodaj wydruk"; break;
               case 77: caption = "Dodaj zadanie wsadowe"; break;
               case 78: caption = "Dodaj pozycję rezerwacji"; break;
               case 79: caption = "Dodaj dokument magazynowy"; break;
               case 80: caption = "Dodaj pozycję dok. magazynowego"; break;
               case 86: caption = "Dodaj walutę"; break;
               case 87: caption = "Dodaj kurs"; break;
               case 88: caption = "Dodaj kurs waluty"; break;
               case 89: caption = "Dodaj kolor"; break;
               case 90: caption = "Dodaj realizację pozycji zam."; break;
               case 94: caption = "Dodaj adres e-mail"; break;
               case 96: caption = "Dodaj produkt projektu"; break;
               case 98: caption = "Dodaj towar powiązany"; break;
               case 100: caption = "Dodaj towar powiązany"; break;
               case 110: caption = "Dodaj plan"; break;
               case 113: caption = "Dodaj warunek / mnożnik dodatkowy"; break;
               case 114: caption = "Dodaj pozycję realizacji planu"; break;
               case 116: caption = "Dodaj kontrahenta planu"; break;
               case 117: caption = "Dodaj towar do planu"; break;
               case 118: caption = "Dodaj prace do zadania"; break;
               case 119: caption = "Dodaj towar do zadania"; break;
               default: caption = "Dodaj";
            }
            break;
         case Const.ActionTypes.EDIT:
            switch (tableId) {
               case 1: caption = "Edycja dokumentu"; break;
               case 3: caption = "Edytuj pozycję dok. handlowego"; break;
               case 4: caption = "Edytuj dokument handlowy"; break;
               case 5: caption = "Edytuj wpłatę"; break;
               case 11: caption = "Edytuj osobę projektu"; break;
               case 13: caption = "Edytuj kontrahenta projektu"; break;
               case 21: caption = "Edytuj projekt"; break;
               case 22: caption = "Edytuj etap"; break;
               case 24: caption = "Edycja kontaktu"; break;
               case 25: caption = "Edycja kontrahenta"; break;
               case 26:
               case 27: caption = "Edycja korespondencji"; break;
               case 31: caption = "Edycja notatki"; break;
               case 33: caption = "Edytuj operatora"; break;
               case 34: caption = "Podgląd wiadomości"; break;
               case 42: caption = "Edytuj towar"; break;
               case 44:
               case 45: caption = "Edycja wiadomości"; break;
               case 46: caption = "Edycja zadania"; break;
               case 48: caption = "Edycja załącznika"; break;
               case 51: caption = "Edytuj poz. zamówienia"; break;
               case 52: caption = "Edytuj zam./ofertę"; break;
               case 57: caption = "Edytuj zasób"; break;
               case 58: caption = "Edytuj rezerwację"; break;
               case 60: caption = "Edytuj urządzenie"; break;
               case 61: caption = "Edytuj instalację"; break;
               case 62: caption = "Edytuj dane urządzenia"; break;
               case 63: caption = "Edytuj przegląd"; break;
               case 64: caption = "Edytuj kontrahenta instalacji"; break;
               case 65: caption = "Edytuj miejsce instalacji"; break;
               case 66: caption = "Edytuj operatora powiązanego"; break;
               case 69: caption = "Edytuj konfigurację skrzynki"; break;
               case 70: caption = "Edycja wydruku"; break;
               case 77: caption = "Edytuj zadanie wsadowe"; break;
               case 78: caption = "Edytuj pozycje rezerwacji"; break;
               case 79: caption = "Edytuj dokument magazynowy"; break;
               case 80: caption = "Edytuj pozycję dok. magazynowego"; break;
               case 86: caption = "Edytuj walutę"; break;
               case 87: caption = "Edytuj kurs"; break;
               case 88: caption = "Edytuj kurs waluty"; break;
               case 89: caption = "Edycja koloru"; break;
               case 90: caption = "Edytuj realizację pozycji zam."; break;
               case 94: caption = "Edytuj adres e-mail"; break;
               case 96: caption = "Edytuj produkt projektu"; break;
               case 98: caption = "Edytuj towar powiązany"; break;
               case 100: caption = "Edytuj towar powiązany"; break;
               case 110: caption = "Edytuj plan"; break;
               case 113: caption = "Edytuj warunek / mnożnik dodatkowy"; break;
               case 114: caption = "Edytuj pozycję realizacji planu"; break;
               case 116: caption = "Edytuj kontrahenta planu"; break;
               case 117: caption = "Edytuj towar planu"; break;
               case 118: caption = "Edytuj prace"; break;
               case 119: caption = "Edytuj towar powiązany"; break;
               default: caption = "Edycja";
            }
            break;
         case Const.ActionTypes.VIEW:
            switch (tableId) {
               case 1: caption = "Podgląd dokumentu"; break;
               case 3: caption = "Podgląd pozycji dok. handlowego"; break;
               case 4: caption = "Podgląd dokumentu handlowego"; break;
               case 5: caption = "Podgląd wpłaty"; break;
               case 11: caption = "Podgląd osoby projektu"; break;
               case 13: caption = "Podgląd kontrahenta projektu"; break;
               case 21: caption = "Podgląd projektu"; break;
               case 22: caption = "Podgląd etapu"; break;
               case 24: caption = "Podgląd kontaktu"; break;
               case 25: caption = "Podgląd kontrahenta"; break;
               case 26:
               case 27: caption = "Podgląd korespondencji"; break;
               case 31: caption = "Podgląd notatki"; break;
               case 33: caption = "Podgląd operatora"; break;
               case 34: caption = "Podgląd wiadomości"; break;
               case 42: caption = "Podgląd towaru"; break;
               case 44:
               case 45: caption = "Podgląd wiadomości"; break;
               case 46: caption = "Podgląd zadania"; break;
               case 48: caption = "Podgląd załącznika"; break;
               case 51: caption = "Podgląd poz. zamówienia"; break;
               case 52: caption = "Podgląd zam./oferty"; break;
               case 57: caption = "Podgląd zasobu"; break;
               case 58: caption = "Podgląd rezerwacji"; break;
               case 60: caption = "Podgląd urządzenia"; break;
               case 61: caption = "Podgląd instalacji"; break;
               case 62: caption = "Podgląd danych urządzenia"; break;
               case 63: caption = "Podgląd przeglądu"; break;
               case 64: caption = "Podgląd kontrahenta instalacji"; break;
               case 65: caption = "Podgląd miejsca instalacji"; break;
               case 66: caption = "Podgląd operatora powiązanego"; break;
               case 69: caption = "Podgląd konfiguracji skrzynki"; break;
               case 70: caption = "Podgląd wydruku"; break;
               case 77: caption = "Podgląd zadania wsadowego"; break;
               case 78: caption = "Podgląd pozycji rezerwacji"; break;
               case 79: caption = "Podgląd dokumentu magazynowego"; break;
               case 80: caption = "Podgląd pozycji dok. magazynowego"; break;
               case 86: caption = "Podgląd waluty"; break;
               case 87: caption = "Podgląd kursu"; break;
               case 88: caption = "Podgląd kursu waluty"; break;
               case 89: caption = "Podgląd koloru"; break;
               case 90: caption = "Podgląd realizacji pozycji zam."; break;
               case 94: caption = "Podgląd adresu e-mail"; break;
               case 96: caption = "Podgląd produktu projektu"; break;
               case 98: caption = "Podgląd towaru powiązanego"; break;
               case 100: caption = "Podgląd towaru powiązanego"; break;
               case 110: caption = "Podgląd planu"; break;
               case 113: caption = "Podgląd warunku / mnożnika dodatkowego"; break;
               case 114: caption = "Podgląd pozycji planu"; break;
               case 116: caption = "Podgląd kontrahenta planu"; break;
               case 117: caption = "Podgląd towaru planu"; break;
               case 118: caption = "Podgląd prac"; break;
               case 119: caption = "Podgląd towaru powiązanego"; break;
               default: caption = "Podgląd";
            }
            break;
         // Any other type, including -1, gets this fixed caption whatever the table.
         default:
            caption = "Nieokreślona akcja";
      }
      return caption;
   }

   /**
    * Reads one data set row by column name. The values are passed positionally, so they must
    * follow the primary constructor's parameter order.
    */
   public Action(DataSet data) {
      this(data.getValue("id").asInteger(), data.getValue("caption").asString(), data.getValue("ico").asInteger(), data.getValue("actionType").asInteger(), data.getValue("categoryId").asInteger(), data.getValue("tableId").asInteger(), data.getValue("categoryCaption").asString(), data.getValue("categoryIco").asInteger());
   }

   public int getId() {
      return id;
   }

   public String getCaption() {
      return caption;
   }

   public int getIco() {
      return ico;
   }

   public int getActionType() {
      return actionType;
   }

   public int getCategoryId() {
      return categoryId;
   }

   public int getTableId() {
      return tableId;
   }

   public String getCategoryCaption() {
      return categoryCaption;
   }

   public int getCategoryIco() {
      return categoryIco;
   }

   @Override
   public String toString() {
      return "Action [id=" + id + ", caption=" + caption + ", ico=" + ico + ", actionType=" + actionType + ", categoryId="
       + categoryId + ", tableId=" + tableId + ", categoryCaption=" + categoryCaption + ", categoryIco=" + categoryIco + "]";
   }

   /**
    * Used by CREATOR; relies on readFromParcel consuming fields in exactly the order writeToParcel
    * wrote them.
    */
   public Action(Parcel in) {
      readFromParcel(in);
   }

   /**
    * No file descriptors are written, so no content flags are reported.
    */
   @Override
   public int describeContents() {
      return 0;
   }

   /**
    * Layout: id, caption, ico, actionType, categoryId, tableId, categoryCaption, categoryIco.
    * Adding, removing or reordering a field here without the same change in readFromParcel shifts
    * every later value.
    */
   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(this.id);
      dest.writeString(this.caption);
      dest.writeInt(this.ico);
      dest.writeInt(this.actionType);
      dest.writeInt(this.categoryId);
      dest.writeInt(this.tableId);
      dest.writeString(this.categoryCaption);
      dest.writeInt(this.categoryIco);
   }

   /**
    * Must mirror writeToParcel field for field. A Parcel carries no field names, so a mismatch
    * misassigns values without any error.
    */
   private void readFromParcel(Parcel in) {
      this.id = in.readInt();
      this.caption = in.readString();
      this.ico = in.readInt();
      this.actionType = in.readInt();
      this.categoryId = in.readInt();
      this.tableId = in.readInt();
      this.categoryCaption = in.readString();
      this.categoryIco = in.readInt();
   }

   /**
    * Android finds this through the public static field named CREATOR when unparceling, including
    * for each element of the Actions list.
    */
   public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
      public Action createFromParcel(Parcel in) {
         return new Action(in);
      }

      public Action[] newArray(int size) {
         return new Action[size];
      }
   };
}

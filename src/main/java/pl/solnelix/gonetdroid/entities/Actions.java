/*
 * Holds an ordered list of Action objects loaded from a DataSet or a Parcel and offers lookup,
 * filtering, category grouping and sorting over it. Filtering methods return new Actions sharing
 * the same Action objects, while sort reorders this list in place.
 */
package pl.solnelix.gonetdroid.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Actions implements Parcelable {

   private List<Action> items = new ArrayList<Action>();

   public Actions() {
   }

   public Actions(DataSet data) {
      this();

      // Rewinds first, so loading starts at the first row wherever the cursor stood; without
      // next() the loop would never end.
      data.first();
      while (!data.eof()) {
         items.add(new Action(data));
         data.next();
      }
   }

   /**
    * Returns the live list, so caller changes alter this collection.
    */
   public List<Action> getItems() {
      return items;
   }

   public String[] getCaptions() {
      String[] res = new String[count()];
      for (int i = 0; i < count(); i++) {
         res[i] = getAction(i).getCaption();
      }
      return res;
   }

   public Action getFirstAction(int actionType) {
      for (Action action : getItems()) {
         if (action.getActionType() == actionType) {
            return action;
         }
      }
      return null;
   }

   public Actions getActions(int ... actionsType) {
      // Sorts the argument in place, as binarySearch needs; an array passed explicitly is
      // reordered for the caller too.
      Arrays.sort(actionsType);

      Actions result = new Actions();
      for (Action action : getItems()) {
         if (Arrays.binarySearch(actionsType, action.getActionType()) >= 0) {
            result.getItems().add(action);
         }
      }
      return result;
   }

   /**
    * Out-of-range indexes give null instead of an exception.
    */
   public Action getAction(int index) {
      if (index >= 0 && index <= count() - 1) {
         return items.get(index);
      } else {
         return null;
      }
   }

   public int count() {
      return items.size();
   }

   /**
    * -2 returns this same object, -1 groups, any other value keeps actions of exactly that
    * category.
    */
   public Actions byCategory(int category) {
      Actions result = this;

      // -2 leaves the list unchanged, -1 groups categorized actions into one entry per category
      if (category != -2) {

         result = new Actions();

         if (category == -1) {

            ArrayList<Integer> categoryList = new ArrayList<Integer>();

            for (Action action : items) {
               // Example: categories [0, 5, 5, 7] become [first action, category-5 entry,
               // category-7 entry].
               if (action.getCategoryId() <= 0) {
                  result.items.add(action);
               } else {
                  if (categoryList.indexOf(action.getCategoryId()) == -1) {
                     categoryList.add(action.getCategoryId());
                     // Synthetic entry: id, caption and icon come from the category, action type
                     // and category are -1.
                     Action a = new Action(action.getCategoryId(), action.getCategoryCaption(), action.getCategoryIco(), -1, -1, -1, "", -1);
                     result.items.add(a);
                  }
               }
            }

         } else {

            for (Action action : items) {
               if (action.getCategoryId() == category) {
                  result.items.add(action);
               }
            }

         }
      }

      return result;
   }

   public Actions(Parcel in) {
      this();
      readFromParcel(in);
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeList(items);
   }

   private void readFromParcel(Parcel in) {
      // The class loader lets readList find Action.CREATOR.
      in.readList(items, Action.class.getClassLoader());
   }

   public static final Parcelable.Creator<Actions> CREATOR = new Parcelable.Creator<Actions>() {
      public Actions createFromParcel(Parcel in) {
         return new Actions(in);
      }

      public Actions[] newArray(int size) {
         return new Actions[size];
      }
   };

   /**
    * Sorting is stable; 1 by caption, 2 by ascending actionType, 3 by categoryCaption, others
    * change nothing; null captions throw NullPointerException.
    */
   public void sort(int sortOrderBy) {
      switch (sortOrderBy) {
         case 1: {// Alfabetycznie
            Collections.sort(items, new Comparator<Action>() {
               public int compare(Action lhs, Action rhs) {
                  return lhs.getCaption().compareTo(rhs.getCaption());
               }
            });
            break;
         }
         case 2: {
            Collections.sort(items, new Comparator<Action>() {
               public int compare(Action lhs, Action rhs) {
                  return lhs.getActionType() == rhs.getActionType() ? 0 : (lhs.getActionType() < rhs.getActionType() ? -1 : 1);
               }
            });
            break;
         }
         case 3: { // Kategoria
            Collections.sort(items, new Comparator<Action>() {
               public int compare(Action lhs, Action rhs) {
                  return lhs.getCategoryCaption().compareTo(rhs.getCategoryCaption());
               }
            });
         }
      }
   }
}

/*
 * Keeps one Object target and three int counters whose meaning depends on the constructor used and
 * the method called. One role builds a balanced binary tree from nodes added in order. Another
 * moves a View to a stored position, another holds a grid of i0.BarcodeRow rows and expands it
 * into a byte matrix, and another records a chart's visible entry range. Each method casts target
 * to the type its role needs, so calling it on a holder built for another role throws
 * ClassCastException.
 */
package alarms;

import app.collections.TreeNode;

import android.view.View;

import androidx.core.view.ViewCompat;

import com.github.mikephil.charting.data.Entry;

import java.util.Arrays;

import chartdata.ChartDataSet;
import app.chart2.BarLineChartProvider;

/**
 * Holder of an object and three counters, used in several roles selected by {@link #kind}.
 */
public final class StateHolder {
   /**
    * Only kind 0 changes toString; the grid constructor sets kind 4.
    */
   public final int kind;

   public int lowIndex;

   public int highIndex;

   public int visibleCount;

   public Object target;

   public StateHolder(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   /**
    * Kind 1 leaves target null and the counters zero; any other kind stores the class's simple
    * name with 120, 10 and 80, which toString prints when kind is 0.
    */
   public StateHolder(int kind) {
      this.kind = kind;

      switch (kind) {
         case 1:
            break;
         default:
            target = StateHolder.class.getSimpleName();
            lowIndex = 120;
            highIndex = 10;
            visibleCount = 80;
            break;
      }
   }

   /**
    * Each row gets width (cols + 4) * 17 + 1, so cols 2 gives 103 cells, while visibleCount
    * records cols * 17 = 34. lowIndex starts at -1 and must be set to a row index before
    * getElement is called.
    */
   public StateHolder(int rows, int cols) {
      kind = 4;
      i0.BarcodeRow[] rowArray = new i0.BarcodeRow[rows];
      int width = (cols + 4) * 17 + 1;
      for (int i = 0; i < rows; i++) {
         rowArray[i] = new i0.BarcodeRow(width);
      }
      target = rowArray;
      visibleCount = cols * 17;
      highIndex = rows;
      lowIndex = -1;
   }

   /**
    * Adds the next node in order and links completed subtrees under a new parent.
    */
   public void insertNode(TreeNode node) {
      // Clears old links so the node enters as a single leaf of height 1.
      node.right = null;
      node.parent = null;
      node.left = null;
      node.height = 1;
      // lowIndex counts leaf slots still to skip; while any remain, an even visibleCount is bumped
      // to odd and the skip is moved into highIndex.
      if (this.lowIndex > 0 && (this.visibleCount & 1) == 0) {
         ++this.visibleCount;
         --this.lowIndex;
         ++this.highIndex;
      }

      // target is the top of a stack of pending subtrees chained through their parent links.
      node.parent = (TreeNode) this.target;
      this.target = node;
      ++this.visibleCount;
      if (this.lowIndex > 0 && (this.visibleCount & 1) == 0) {
         ++this.visibleCount;
         --this.lowIndex;
         ++this.highIndex;
      }

      int pairSize = 4;

      // A low run of one bits in visibleCount marks a finished group. Example from zero counters:
      // the third node makes visibleCount 3, so the second node becomes root over the first and
      // third, with height 2.
      while ((this.visibleCount & pairSize - 1) == pairSize - 1) {
         int rotationType = this.highIndex;
         if (rotationType == 0) {
            TreeNode y = (TreeNode) this.target;
            TreeNode A = y.parent;
            TreeNode z = A.parent;

            A.parent = z.parent;
            this.target = A;
            A.left = z;
            A.right = y;
            A.height = y.height + 1;
            z.parent = A;
            y.parent = A;
         } else if (rotationType == 1) {
            TreeNode y = (TreeNode) this.target;
            TreeNode p = y.parent;
            this.target = p;
            p.right = y;
            p.height = y.height + 1;
            y.parent = p;
            this.highIndex = 0;
         } else if (rotationType == 2) {
            this.highIndex = 0;
         }

         pairSize *= 2;
      }

   }

   public void applyOffsets() {
      View view = (View) this.target;
      // Moves the view so its top becomes lowIndex + visibleCount and its left becomes highIndex;
      // top 150 with 100 and 20 shifts by -30.
      ViewCompat.offsetTopAndBottom(view, this.visibleCount - (view.getTop() - this.lowIndex));
      ViewCompat.offsetLeftAndRight(view, 0 - (view.getLeft() - this.highIndex));
   }

   public i0.BarcodeRow getElement() {
      return ((i0.BarcodeRow[]) target)[lowIndex];
   }

   /**
    * Each source row fills iconSize output rows in reversed order, and each byte repeats
    * multiplier times. With multiplier 2, iconSize 3 and two rows, row 0 fills rows 5, 4 and 3,
    * and [a, b] becomes [a, a, b, b]. Each matrix row is replaced by a line whose length follows
    * the source row, not columns.
    */
   public byte[][] buildByteMatrix(int multiplier, int iconSize) {
      int columns = (visibleCount * multiplier);
      int rows = highIndex * iconSize;
      byte[][] matrix = new byte[rows][columns];

      for (int r = 0; r < rows; r++) {
         int srcRow = rows - r - 1;
         byte[] pixelLine = ((i0.BarcodeRow[]) target)[r / iconSize].row;
         int stretchedLineLength = pixelLine.length * multiplier;
         byte[] stretchedLine = new byte[stretchedLineLength];

         for (int i = 0; i < stretchedLineLength; i++) {
            stretchedLine[i] = pixelLine[i / multiplier];
         }
         matrix[srcRow] = stretchedLine;
      }
      return matrix;
   }

   public void updateVisibleRange(BarLineChartProvider provider, ChartDataSet dataSet) {
      // Always evaluates to 1, so visibleCount is the plain index difference.
      float x = Math.max(0.0F, Math.min(1.0F, 1.0F));
      float lowestX = provider.getLowestVisibleX();
      float highestX = provider.getHighestVisibleX();
      Entry lowEntry = dataSet.getEntryForXValue(lowestX, Float.NaN, ChartDataSet.Rounding.CLOSEST);
      Entry highEntry = dataSet.getEntryForXValue(highestX, Float.NaN, ChartDataSet.Rounding.DOWN);
      // A missing entry counts as index 0; indices 3 and 9 give visibleCount 6.
      int xMin = (lowEntry == null) ? 0 : dataSet.getValues().indexOf(lowEntry);
      int xMax = (highEntry == null) ? 0 : dataSet.getValues().indexOf(highEntry);
      this.lowIndex = xMin;
      this.highIndex = xMax;
      this.visibleCount = (int) (x * (xMax - xMin));

   }

   @Override
   public String toString() {
      // Only kind 0 is formatted, and target must then be a String, as the kind constructor
      // stores.
      switch (kind) {
         case 0:
            Integer integer = lowIndex;
            Integer integer2 = highIndex;
            Integer integer3 = visibleCount;
            return String.format("%s: {MinutesDisplayed: %d, MaxY: %d, HeightDP: %d}", Arrays.copyOf(new Object[]{(String) target, integer, integer2, integer3}, 4));
         default:
            return super.toString();
      }
   }
}

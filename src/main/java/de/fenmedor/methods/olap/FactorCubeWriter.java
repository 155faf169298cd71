package de.fenmedor.methods.olap;

import de.fenmedor.methods.olap.info.CubeSelection;
import de.fenmedor.methods.olap.info.TimeCellIterator;
import de.fenmedor.model.TimeSeries;
import de.fenmedor.model.elems.Factor;

import java.util.Arrays;
import java.util.List;

import org.palo.api.Cube;
import org.palo.api.Element;

public class FactorCubeWriter {

    private Cube cube;

    private Olap olap;

    /**
     * Contains the cube dimensions.
     */
    private CubeSelection selection;

    /**
     * @param olap a reference to the Olap provider component.
     * @param cube a reference to the cube
     */
    public FactorCubeWriter(Olap olap, Cube cube) {
        this.olap = olap;
        this.cube = cube;
        this.selection = olap.getCubeSelections().get(cube);
    }

    /**
     * Intent:<br>
     * A factor is filled in the OLAP database cube.<br>
     * The factor series values are split evenly over the factor grids
     * and over the element combinations of each grid.
     * @param factor a reference to a factor
     */
    public void fill(Factor factor) {
        // the cube must have time dimensions
        if (!this.selection.isValid()) {
            // The time dimensions are needed to map each cell combination to a series time value.
            throw new OlapStateException("Query Error: Cube " + cube.getName() + " has no time dimensions");
        }

        // create a factor grid
        OlapFactorGrid factorGrid = new OlapFactorGrid(olap, cube);
        factorGrid.loadFactor(factor);
        factorGrid.replaceFactorElement(factor);
        List grids = factorGrid.getGrids();

        // no cube space covered by factor independents
        if (grids == null || grids.size() == 0) {
            return;
        }

        TimeSeries rawSeries = factor.getSimSeries().getSeries();
        double[] xValues = rawSeries.getXValues();
        double[] yValues = rawSeries.getYValues().clone();

        int gridCount = grids.size();
        // With several grids each value is split evenly, e.g. 90 over 3 grids gives 30 per grid.
        if (gridCount > 1) {
            for (int j = 0; j < yValues.length; j++) {
                yValues[j] /= gridCount;
            }
        }

        for (int i = 0; i < gridCount; i++) {

            Element[][] grid = (Element[][]) grids.get(i);
            int combinationCount = countCombinations(grid);

            // no cube space covered by factor independents
            if (combinationCount < 1) {
                // This grid is skipped; later grids are still filled.
                continue;
            }

            TimeCellIterator combination = selection.createCombinations(grid);

            while (combination.hasNext()) {
                // the time value of the combination selects the series value
                long xCombination = combination.getCellValue();
                Element[][] coordmaps = combination.next();

                // binarySearch requires xValues to be sorted ascending; time values with no exact
                // match are skipped.
                int direkt = Arrays.binarySearch(xValues, xCombination);

                if (direkt >= 0) {
                    double quantum = yValues[direkt];
                    // The grid share is split again over its combinations, e.g. 30 over 6
                    // combinations gives 5 per combination.
                    quantum /= combinationCount;
                    splash(cube, coordmaps, quantum);
                }
            }
        }
    }

    /**
     * Splashes a value into cells into the grid.
     * @param cube the cube were the splash should be done.
     * @param grid the base cube matrix.
     * @param value the value to splash.
     */
    private void splash(Cube cube, Element[][] grid, double value) {
        // Each counter starts at the last index of its dimension and counts down to 0.
        int[] mask = new int[grid.length]; 
        for (int h = 0; h < mask.length; h++) {
            mask[h] = grid[h].length - 1;
        }
        // a row with the matrix cube dimension
        Element[] row = new Element[mask.length];
        // next row
        do {
            for (int h = 0; h < mask.length; h++) {
                row[h] = grid[h][mask[h]];
                
            }
            // One call per element combination, e.g. dimensions of sizes 2 and 3 give 6 calls.
            cube.setDataSplashed(row, value);
        } while (nextCombination(mask, grid));
    }

    private boolean nextCombination(int[] mask, Element[][] grid) {
        // iterate trough first dimension
        if (mask[0] > 0) {
            mask[0]--;
            return true;
        }
        else {
            // first dimension has overflow, switch to the next
            // higher dimension which is not exhausted.
            int dimension = 1;
            while (dimension < mask.length && mask[dimension] == 0) {
                dimension++;
            }
            // no more dimension to iterate
            if (dimension >= mask.length) {
                return false;
            }
            // decrease the nth dimension
            mask[dimension]--;
            // set anew the dimensions below the nth dimension
            for (int i = 0; i < dimension; i++) {
                // Lower dimensions restart at their last index once a higher one is decremented.
                mask[i] = grid[i].length - 1;
            }
            return true;
        }
    }

    /**
     * Returns the number of element combinations of the grid.
     * @param grid the element grid, one element array per dimension
     * @return the number of combinations, 0 if a dimension has no elements
     */
    private int countCombinations(Element[][] grid) {
        int combinations = 1;
        for (int i = 0; i < grid.length; i++) {
            Element[] dimGrid = grid[i];
            if (dimGrid == null || dimGrid.length == 0) {
                return 0;
            }
            // dimensions contained in the cube selection are not counted
            if (!selection.containsDimension(dimGrid[0].getDimension())) {
                combinations *= dimGrid.length;
            }
        }
        return combinations;
    }
}

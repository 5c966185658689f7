/*
 * LU factorization with partial pivoting of a square matrix, and the solving of linear systems
 * from that factorization, in the column-oriented style of classic LINPACK routines. decompose
 * overwrites the matrix with its factors and fills the pivot array. solve then takes both
 * unchanged and overwrites a right-hand side with the solution of A x = b or of the transposed
 * system. Both work through private vector kernels (addScaled for y += alpha·x, dot, scale and
 * indexOfMaxAbs) that walk arrays by offset and stride.
 */
package de.taldevan.marinenavigator;

/**
 * <p>An utility class for some matrix math</p>
 */
public class MatrixMath {
    /**
     * Adds alpha times n elements of x to n elements of y, stepping by incX and incY from the
     * offsets; an alpha of 0 returns at once without touching y. With a negative stride the walk
     * starts at (1 - n)·inc, so n = 3 and incX = -2 read x at offset+4, offset+2, offset+0.
     */
    private static final void addScaled(int n, double alpha, double[] x, int xOffset, int incX, double[] y, int yOffset, int incY) {
        if ((n <= 0) || (alpha == 0.0))
            return;

        int i = 0;
        if ((incX == 1) && (incY == 1)) {
            for (; i < n; i++)
                y[(i + yOffset)] += x[(i + xOffset)] * alpha;
        } else {
            int ix = 0;
            int iy = 0;
            if (incX < 0)
                ix = (-n + 1) * incX;
            if (incY < 0)
                iy = (-n + 1) * incY;
            while (i < n) {
                y[(iy + yOffset)] += x[(ix + xOffset)] * alpha;
                ix += incX;
                iy += incY;
                i++;
            }
        }
    }

    /**
     * Sums n products of element pairs, walking with the same offset and stride rules as
     * addScaled; n ≤ 0 returns 0.0.
     */
    private static final double dot(int n, double[] x, int xOffset, int incX, double[] y, int yOffset, int incY) {
        double d = 0.0;
        if (n <= 0)
            return d;

        int i = 0;
        if ((incX == 1) && (incY == 1)) {
            for (; i < n; i++)
                d += x[(i + xOffset)] * y[(i + yOffset)];
        } else {
            int ix = 0;
            int iy = 0;
            if (incX < 0)
                ix = (-n + 1) * incX;
            if (incY < 0)
                iy = (-n + 1) * incY;
            while (i < n) {
                d += x[(ix + xOffset)] * y[(iy + yOffset)];
                ix += incX;
                iy += incY;
                i++;
            }
        }

        return d;
    }

    /**
     * Each inner array a[k] is worked as column k, so a[k][r] is row r of that column. For each
     * column k the pivot is the row at or below k with the largest magnitude; that swap is applied
     * to every later column, the entries below the diagonal become negated multipliers, and the
     * later columns are updated. Returns -1 if a is empty or not square, otherwise the index of
     * the last column with a zero pivot, otherwise 0. Example: columns {1,3} and {2,4} give pivots
     * {1,1}, column 0 {3,-1/3}, column 1 {4,2/3}, and a result of 0.
     */
    public static final int decompose(double[][] a, int[] pivots) {
        int m = a.length;
        // The m <= 0 test runs first so that an empty array never reaches a[0]; pivots must hold
        // at least m entries.
        if ((m <= 0) || (a[0].length != m))
            return -1;

        int ret = 0;

        for (int k = 0; k < m - 1; k++) {
            int pivot = indexOfMaxAbs(m - k, a[k], k, 1) + k;
            pivots[k] = pivot;

            // A zero pivot leaves this column unreduced and records k, and elimination goes on
            // with the next column.
            if (a[k][pivot] != 0.0) {
                if (pivot != k) {
                    double t = a[k][pivot];
                    a[k][pivot] = a[k][k];
                    a[k][k] = t;
                }

                // Storing the entries below the pivot scaled by -1/pivot lets later steps add
                // multiples of this column rather than subtract them.
                double r = -1.0 / a[k][k];
                int rowsLeft = m - k - 1;
                scale(rowsLeft, r, a[k], k + 1, 1);

                for (int i = k + 1; i < m; i++) {
                    double[] column = a[i];

                    double x = column[pivot];
                    if (pivot != k) {
                        column[pivot] = column[k];
                        column[k] = x;
                    }

                    addScaled(rowsLeft, x, a[k], k + 1, 1, column, k + 1, 1);
                }
            } else {
                ret = k;
            }

        }

        // The last column has no rows below it, so it is its own pivot and needs only the zero
        // test.
        pivots[(m - 1)] = (m - 1);
        if (a[(m - 1)][(m - 1)] == 0.0)
            ret = m - 1;

        return ret;
    }

    /**
     * Needs a and pivots exactly as decompose left them; b is overwritten with the solution. trans
     * == 0 solves A x = b by applying the swaps and stored multipliers forward, then
     * back-substituting through the upper factor column by column. Any other trans solves the
     * transposed system with dot-product forward substitution, then applies the multipliers and
     * swaps in reverse order. A zero diagonal entry yields infinite or NaN values, not an
     * exception.
     */
    public static final void solve(double[][] a, int[] pivots, double[] b, int trans) {
        int n = a.length;

        if (trans == 0) {
            if (n > 1) {
                for (int i = 0; i < n - 1; i++) {
                    int pivot = pivots[i];
                    double v = b[pivot];
                    if (pivot != i) {
                        b[pivot] = b[i];
                        b[i] = v;
                    }

                    int j = n - i - 1;
                    // The multipliers are stored negated, so adding v times them removes b[i]'s
                    // contribution from the rows below.
                    addScaled(j, v, a[i], i + 1, 1, b, i + 1, 1);
                }
            }

            for (int i = 0; i < n; i++) {
                b[(n - i - 1)] /= a[(n - i - 1)][(n - i - 1)];
                // Once b[n-i-1] is solved, that column's entries above the diagonal, scaled by it,
                // are subtracted from the rest of b.
                addScaled(n - i - 1, -b[(n - i - 1)], a[(n - i - 1)], 0, 1, b, 0, 1);
            }
        } else {
            for (int i = 0; i < n; i++) {
                double v = dot(i, a[i], 0, 1, b, 0, 1);
                b[i] = ((b[i] - v) / a[i][i]);
            }

            if (n > 1) {
                for (int i = 0; i < n - 1; i++) {
                    int j = n - i - 2;
                    b[j] += dot(n - j - 1, a[j], j + 1, 1, b, j + 1, 1);

                    int pivot = pivots[j];
                    if (pivot != j) {
                        double v = b[pivot];
                        b[pivot] = b[j];
                        b[j] = v;
                    }
                }
            }
        }
    }

    /**
     * Multiplies n elements of x by alpha in place; with inc 1 it touches offset through
     * offset+n-1.
     */
    private static final void scale(int n, double alpha, double[] x, int offset, int inc) {
        if (n > 0) {
            int i = 0;
            if (inc != 1) {
                int cnt = n * inc;
                while (i < cnt) {
                    x[(i + offset)] *= alpha;
                    i += inc;
                }
            } else {
                while (i < n) {
                    x[(i + offset)] *= alpha;
                    i++;
                }
            }
        }
    }

    /**
     * Returns the position, counted from offset, of the first element with the largest absolute
     * value: ties keep the earliest, n of 1 gives 0 and n below 1 gives -1. decompose adds k back
     * to turn it into a row index.
     */
    private static final int indexOfMaxAbs(int n, double[] x, int offset, int inc) {
        int imax;
        double dmax;
        if (n < 1) {
            imax = -1;
        } else if (n == 1) {
            imax = 0;
        } else {
            imax = 0;
            if (inc != 1) {
                int incn = inc + 1;
                dmax = Math.abs(x[(offset + 0)]);

                for (int i = 1; i < n; i++) {
                    double v = Math.abs(x[(incn + offset)]);
                    if (v > dmax) {
                        imax = i;
                        dmax = v;
                    }
                    incn += inc;
                }
            } else {
                dmax = Math.abs(x[(offset + 0)]);
                for (int i = 1; i < n; i++) {
                    double v = Math.abs(x[(i + offset)]);
                    if (v > dmax) {
                        imax = i;
                        dmax = v;
                    }
                }
            }
        }

        return imax;
    }
}

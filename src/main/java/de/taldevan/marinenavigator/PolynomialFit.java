/*
 * Fits z as a polynomial in x and y of up to third order by least squares, then evaluates it with
 * predict. The order sets the coefficient count to 3, 6 or 10. fit tries each number of terms from
 * 3 up to that count and keeps the solution with the smallest maximum absolute residual.
 * parseCoefficients can instead load stored coefficients.
 */
package de.taldevan.marinenavigator;

import android.util.Log;

import java.io.Serializable;

public class PolynomialFit implements Serializable {
	private static final String LOG_TAG = "de.taldevan.marinenavigator.j0";
	private int order;
	public double bestError;
	public double[] coefficients;

	PolynomialFit(int order) {
		this.order = order;
		switch (order) {
		case 3:
			coefficients = new double[10];
			break;
		case 2:
			coefficients = new double[6];
			break;
		case 1:
			coefficients = new double[3];
			break;
		// For any other order, coefficients stays null, so fit, predict and parseCoefficients
		// cannot be used.
		default:
			this.order = 0;
			break;
		}
	}

	private double maxResidual(double[] c, double[] x, double[] y, double[] z) {
		double e = 0.0D;
		for (int i = 0; i < x.length; i++) {
			double r = Math.abs(evaluate(c, x[i], y[i]) - z[i]);
			if (r > e) {
				e = r;
			}
		}
		return e;
	}

	// Terms accumulate from cubic down to linear, depending on the number of coefficients.
	private double evaluate(double[] c, double x, double y) {
		double result = 0.0D;
		// The cases fall through on purpose, so ten coefficients include the quadratic and linear
		// terms. Any other length gives 0.
		switch (c.length) {
		case 10:
			result += c[6] * x * x * x + c[7] * x * x * y + c[8] * x * y * y
					+ c[9] * y * y * y;
		case 6:
			result += c[3] * x * x + c[4] * x * y + c[5] * y * y;
		case 3:
			result += c[0] + c[1] * x + c[2] * y;
		}
		return result;
	}

	// Least-squares fit for each dimension from 3 up; keeps the coefficients with the smallest maximum residual.
	public boolean fit(double[] x, double[] y, double[] z) {
		// Returns false only when there are fewer than three samples or the arrays differ in
		// length.
		if ((x.length < 3) || (x.length != y.length) || (x.length != z.length)) {
			return false;
		}
		int ndata = x.length;

		int dim = 0;
		double error = 0.0D;
		bestError = Double.MAX_VALUE;
		for (dim = 3; dim <= coefficients.length; dim++) {
			double[][] b = new double[dim][ndata];
			for (int i = 0; i < ndata; i++) {
				// Writing a row beyond dim throws, and the catch ends that sample's rows, so only
				// the first dim basis terms are filled.
				try {
					b[0][i] = 1.0D;
					b[1][i] = x[i];
					b[2][i] = y[i];
					b[3][i] = (x[i] * x[i]);
					b[4][i] = (x[i] * y[i]);
					b[5][i] = (y[i] * y[i]);
					b[6][i] = (x[i] * x[i] * x[i]);
					b[7][i] = (x[i] * x[i] * y[i]);
					b[8][i] = (x[i] * y[i] * y[i]);
					b[9][i] = (y[i] * y[i] * y[i]);
				} catch (IndexOutOfBoundsException ex) {
				}
			}
			double[][] a = new double[dim][dim];
			for (int i = 0; i < dim; i++) {
				for (int j = 0; j < dim; j++) {
					a[i][j] = 0.0D;
					for (int k = 0; k < ndata; k++) {
						// a holds the normal equations B times B transposed, and c below holds B
						// times z.
						a[i][j] += b[j][k] * b[i][k];
					}
				}
			}
			// c has all ten entries so that maxResidual evaluates it with full-cubic terms, where
			// the unused higher terms stay zero.
			double[] c = new double[10];
			for (int i = 0; i < dim; i++) {
				c[i] = 0.0D;
				for (int j = 0; j < ndata; j++) {
					c[i] += b[i][j] * z[j];
				}
			}
			int[] pivots = new int[dim];
			int res = MatrixMath.decompose(a, pivots);
			// A non-zero result is treated as a singular matrix, and that term count is skipped.
			if (res != 0) {
				Log.d(LOG_TAG, "singular matrix at dim=" + dim);
			} else {
				MatrixMath.solve(a, pivots, c, 0);
				error = maxResidual(c, x, y, z);
				if (error < bestError) {
					bestError = error;
					// c now holds the solution; only its first dim entries are copied.
					System.arraycopy(c, 0, coefficients, 0, dim);
					Log.d(LOG_TAG, "error=" + error + "" + dim + " (used)");
				} else {
					Log.d(LOG_TAG, "error=" + error + "" + dim);
				}
			}
		}
		// This is true even when every system was singular, in which case bestError stays at
		// Double.MAX_VALUE.
		return true;
	}

	public double computeError(double[] x, double[] y, double[] z) {
		return maxResidual(coefficients, x, y, z);
	}

	public int getOrder() {
		return order;
	}

	public double predict(double x, double y) {
		return evaluate(coefficients, x, y);
	}

	public boolean parseCoefficients(String[] tokens, double error) {
		// tokens[0] is skipped, so a 6-coefficient fit needs seven tokens; a bad number leaves the
		// entries already parsed in place and bestError unchanged.
		if (tokens.length != coefficients.length + 1) {
			return false;
		}
		try {
			for (int i = 1; i < tokens.length; i++) {
				coefficients[(i - 1)] = Double.parseDouble(tokens[i].trim());
			}
			bestError = error;
		} catch (NumberFormatException ex) {
			Log.w(LOG_TAG, ex);
			return false;
		}
		return true;
	}
}

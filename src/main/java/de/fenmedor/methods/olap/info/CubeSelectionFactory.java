/*
 * Builds a CubeSelectionModel for a cube and, only for connections whose OLAP type is 2, fills it
 * with defaults. Saved settings from the Exchange are applied first, when the Exchange holds an
 * OLAP database for the cube's id. Then default dimensions are chosen by the first
 * DimensionResolver that gives a non-empty result. After that, each cube dimension still without
 * elements gets them from the first ElementResolver that gives a non-empty result. Each fill step
 * skips what is already set, so saved settings win over the defaults.
 */
package de.fenmedor.methods.olap.info;

import de.fenmedor.methods.olap.OlapHelper;
import de.fenmedor.model.elems.Exchange;
import de.fenmedor.model.elems.OlapDatabase;
import de.fenmedor.model.elems.OlapServer;

import org.palo.api.Cube;
import org.palo.api.Database;
import org.palo.api.Dimension;
import org.palo.api.Element;

public final class CubeSelectionFactory {
	
	/**
	 * Order matters because the first non-empty result wins; RootElementResolver comes last since
	 * it accepts any dimension that has a root element.
	 */
	private static final ElementResolver[] elementResolvers = {
		            new DataStateElementResolver(), new KeyFigureElementResolver(), new GenericElementResolver(),
		            new RootElementResolver()
	};
	/**
	 * Tried in this order, so a cube with both a "zeit" and a "time" dimension gets "zeit".
	 */
	private static final DimensionResolver dimensionResolvers[] = {
		            new ZeitDimensionResolver(), new TimeDimensionResolver(), new YearMonthDimensionResolver()
	};
	
	private static CubeSelectionModel createModel(Cube cube, Exchange modelExchange) {
		return new CubeSelectionModel(cube);
	}
	
	public static CubeSelection createSelection(Cube cube, Exchange modelExchange) {
		Database database = cube.getDatabase();
		CubeSelectionModel model = createModel(cube, modelExchange);
		// For any other OLAP type the model is returned with nothing filled in.
		if (database.getConnection().getOlapType() == 2) {
			if (findOlapDatabase(cube, modelExchange) != null) {
				applyExchangeSettings(model, modelExchange);
			}
			fillDefaultDimensions(model, cube);
			fillDefaultElements(model, cube);
		}
		return model;
	}
	
	private static void fillDefaultElements(CubeSelectionModel model, Cube cube) {
		Dimension[] dimensions = OlapHelper.getCubeDimensions(cube);
		for (int i = 0; i < dimensions.length; i++) {
			Dimension dimension = dimensions[i];
			// A non-null list means the saved settings already chose elements for this dimension,
			// so it is left as it is.
			if (model.selectedElements(dimension) == null) {
				for (int j = 0; j < elementResolvers.length; j++) {
					Element[] resolved = elementResolvers[j].resolve(dimension);
					if (resolved != null && resolved.length > 0) {
						model.setElements(dimension, resolved);
						break;
					}
				}
			
			}
		}
	}
	
	private static void fillDefaultDimensions(CubeSelectionModel model, Cube cube) {
		// For a Palo cube the model is valid once dimensions were set, for example by
		// loadTimeDimensions; for a non-Palo cube isValid is always true, so no resolver runs.
		if (model.isValid())
			return;
		for (int i = 0; i < dimensionResolvers.length; i++) {
			Dimension dimensions[] = dimensionResolvers[i].resolve(cube);
			if (dimensions != null && dimensions.length > 0) {
				model.setDimensions(dimensions);
				break;
			}
		}
	}
	
	private static OlapDatabase findOlapDatabase(Cube cube, Exchange exchange) {
		OlapServer olapServer = exchange.getOlapServer(cube.getDatabase().getConnection());
		if (olapServer == null)
			return null;
		return olapServer.getOlapDatabase(cube.getId());
	}
	
	private static void applyExchangeSettings(CubeSelectionModel model, Exchange exchange) {
		OlapHelper.loadTimeDimensions(model, exchange);
		OlapHelper.restoreDefaultElements(model, exchange);
	}
	
	private CubeSelectionFactory() {
	}
}

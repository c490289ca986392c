// Stand-in for the host platform's entry grid: the selected rows, the column settings and the row
// colours.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.AbstractFormDataModel;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    private final Map<String, Object> columnProperties = new HashMap<>();

    private final List<Object> hyperClickListeners = new ArrayList<>();

    /** The background colour of each row that was given one. */
    public final Map<Integer, String> rowBackcolors = new HashMap<>();

    /** The model of the page the grid is on, when known: selecting a row makes it the current row. */
    private final AbstractFormDataModel model;

    public EntryGrid(String key) {
        this(key, null);
    }

    public EntryGrid(String key, AbstractFormDataModel model) {
        super(key);
        this.model = model;
    }

    public AbstractFormDataModel getModel() {
        return model;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int... rows) {
        selectRows = rows.clone();
    }

    /**
     * clearOthers is ignored, so the selection always becomes just this row, whereas the platform
     * keeps the other selected rows when it is false; the model's current row moves only when the
     * grid was built with a model.
     */
    public void selectRows(int row, boolean clearOthers) {
        selectRows = new int[] {row};
        if (model != null) {
            model.setEntryCurrentRowIndex(getKey(), row);
        }
    }

    public void setColumnProperty(String columnKey, String property, Object value) {
        columnProperties.put(columnKey + "." + property, value);
    }

    public Object getColumnProperty(String columnKey, String property) {
        return columnProperties.get(columnKey + "." + property);
    }

    public void addHyperClickListener(Object listener) {
        hyperClickListeners.add(listener);
    }

    public void setRowBackcolor(String color, int[] rows) {
        for (int row : rows) {
            rowBackcolors.put(row, color);
        }
    }
}

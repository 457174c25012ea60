/*
 * Base for collectors that keep a Context and return freshly measured environment variables from
 * collect.
 */
package ec.europa.eu.smartmonitor.imlib.environment.collectors;

import android.content.Context;

import java.util.List;

public abstract class BaseDataCollector {
    protected Context context;

    public BaseDataCollector(Context context){
        this.context = context;
    }
    public abstract List<EnvironmentVariable> collect();
}

/*
 * Builds the explicit Intent naming MetricaService, used both for binding and for starting the
 * service.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.yandex.metrica.MetricaService;

/**
 * Explicit intent for the metrics service, used to bind it and to start it with a crash
 */
public final class ServiceIntentFactory {

    public static Intent createServiceIntent(final Context context) {
        return new Intent(context, MetricaService.class);
    }
}

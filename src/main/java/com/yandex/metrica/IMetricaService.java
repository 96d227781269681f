/*
 * Declares the one call the counter makes on the metrics service: an event with its name, type
 * code, value and the counter's settings Bundle.
 */
package com.yandex.metrica;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * What the counter asks of the metrics service (MetricaService, bound in the app's process).
 */
public interface IMetricaService {

    void reportEvent( String name, int type, String value, Bundle configuration ) throws RemoteException;
}

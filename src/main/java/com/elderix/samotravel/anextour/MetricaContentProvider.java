/*
 * Subclasses the Yandex Metrica content provider unchanged, giving it a class in this package.
 */
package com.elderix.samotravel.anextour;

public class MetricaContentProvider extends com.yandex.metrica.MetricaContentProvider{
}

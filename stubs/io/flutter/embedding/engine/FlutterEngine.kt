// Stands in for Flutter's io.flutter.embedding.engine.FlutterEngine (the unminified name of a_2).
package io.flutter.embedding.engine

/**
 * Takes no Context, unlike Flutter's FlutterEngine.
 */
class FlutterEngine : a_2()

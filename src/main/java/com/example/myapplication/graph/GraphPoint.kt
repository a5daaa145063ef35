/*
 * A point to draw: a value and the time stamp that GraphView places along x.
 */
package com.example.myapplication.graph

class GraphPoint(val value: Double, val timestamp: Long)

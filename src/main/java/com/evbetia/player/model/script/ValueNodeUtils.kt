/*
 * Serialises any value to a Gson tree with one shared default Gson instance and writes that tree
 * as a new child node.
 */
package com.evbetia.player.model.script

import com.google.gson.Gson

private val GSON = Gson()

/**
 * Stores value under the child name of node. Maps and lists (as Gson reads them from JSON)
 * become child nodes, level by level, like ValueNode.setJson.
 */
fun putRecursive(node: ValueNode, name: String, value: Any?) {
    node.createChild(name).setJson(GSON.toJsonTree(value))
}

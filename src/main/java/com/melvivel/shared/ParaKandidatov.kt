/*
 * Turns a WebRTC stats report, keyed by id with each entry's type and fields, into a one-line
 * description of the active connection. It returns null when the chosen pair or either of its
 * candidates is missing.
 */
package com.melvivel.shared

fun paraKandidatov(stats: Map<String, Pair<String, Map<String, Any?>>>): String? {
    val transport = stats.values.firstOrNull { it.first == "transport" }?.second
    // The transport's selected pair id is tried first. Without it, the first candidate pair that
    // is both nominated and succeeded is used.
    val vybrannayaPara = (transport?.get("selectedCandidatePairId") as? String)
        ?.let { stats[it]?.second }
        ?: stats.values.firstOrNull {
            it.first == "candidate-pair" &&
                it.second["nominated"] == true &&
                it.second["state"] == "succeeded"
        }?.second
        ?: return null

    val local = (vybrannayaPara["localCandidateId"] as? String)?.let { stats[it]?.second }
        ?: return null
    val remote = (vybrannayaPara["remoteCandidateId"] as? String)?.let { stats[it]?.second }
        ?: return null

    val tipSeti = local["networkType"]?.let { ", $it" } ?: ""
    val opisanie = "${adresKandidata(local)} (${local["candidateType"]}$tipSeti) ↔ " +
        "${adresKandidata(remote)} (${remote["candidateType"]})"
    return if (local["networkType"] == "vpn" || listOf(local, remote).any {
            (it["address"] ?: it["ip"]).toString().startsWith("10.")
        }) "$opisanie ⚠️ ПОХОЖЕ НА VPN" else opisanie
}

private fun adresKandidata(c: Map<String, Any?>): String =
    "${c["address"] ?: c["ip"]}:${c["port"]}"

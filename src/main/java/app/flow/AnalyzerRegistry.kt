/*
 * Maps each source language to its analyzer, or null when none exists; supportedLanguages filters
 * every Language entry through this mapping.
 */
package app.flow

import com.altatix.sourceparser.Language

object AnalyzerRegistry {

    fun analyzerFor(language: Language): LanguageRules? =
        when (language) {
            Language.KOTLIN -> KotlinTreeAnalyzer
            // All three script dialects share the same analyzer.
            Language.TYPESCRIPT, Language.TSX, Language.JAVASCRIPT -> JsFlowAnalyzer
            else -> null
        }

    /** The languages that have an analyzer. */
    private val supportedLanguages: List<Language> =
        Language.entries.filter { analyzerFor(it) != null }
}

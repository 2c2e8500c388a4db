/*
 * Keeps one editable text block's model in step with its EditText as the user types.
 * beforeTextChanged records the old length. onTextChanged sizes the edit and may mark a single
 * typed trailing newline as a split point. afterTextChanged either removes that newline and posts
 * a block split, or copies the text and extracted runs into the block and schedules undo, modified
 * state and find refresh. The Ref holders carry state between the three callbacks, and
 * activity.suppressWatcher is raised around the watcher's own edits so they are not handled as
 * typing.
 */
package top.drarivan.carbonoffice.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import kotlin.jvm.internal.Ref

internal class BlockEditTextWatcher(
        private val textLenBefore: Ref.IntRef,
        private val activity: CarbonDocViewerActivity,
        private val lastChangeDelta: Ref.IntRef,
        private val lastChangeBoundary: Ref.BooleanRef,
        private val pendingSplitNewlinePos: Ref.IntRef,
        private val allowSoftLineBreak: Ref.BooleanRef,
        private val index: Int,
        private val splitQueued: Ref.BooleanRef,
    ) : TextWatcher {
        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int,
        ) {
            // afterTextChanged reads this: an old length of zero marks the first text entering an
            // empty block.
            textLenBefore.element = s?.length ?: 0
        }

        override fun onTextChanged(
            s: CharSequence?,
            start: Int,
            before: Int,
            count: Int,
        ) {
            if (activity.suppressWatcher) return
            // Edit size passed to scheduleTypingUndoCommit, at least 1; replacing 3 characters
            // with 1 gives 3.
            lastChangeDelta.element = maxOf(count, before).coerceAtLeast(1)
            lastChangeBoundary.element = false
            pendingSplitNewlinePos.element = -1
            // On a pure deletion (count 0) or an out-of-range span, no split is considered, and
            // the soft-line-break allowance is still used up.
            if (s == null || count <= 0 || start < 0 || start + count > s.length) {
                allowSoftLineBreak.element = false
                return
            }
            var adds = 0
            var lastNewline = -1
            for (i in start until start + count) {
                val ch = s[i]
                if (ch == '\n') {
                    adds++
                    lastNewline = i
                }
                // Whitespace or punctuation anywhere in the inserted text flags a word boundary
                // for undo grouping.
                if (ch == '\n' || ch == ',' || ch == '.' || ch == '?' || ch == ' ' || ch == '!' || ch == ':' || ch == ';') {
                    lastChangeBoundary.element = true
                }
            }
            // A split is queued only when soft breaks are not allowed and exactly one newline was
            // inserted. That newline must be the last character of an insertion of at most 32
            // characters. Typing '\n' at start 10 with count 1 qualifies, but pasting "a\nb" does
            // not.
            if (
                !allowSoftLineBreak.element &&
                adds == 1 &&
                count <= 32 &&
                lastNewline == start + count - 1
            ) {
                pendingSplitNewlinePos.element = lastNewline
            }
            // The soft-break allowance covers a single edit only.
            allowSoftLineBreak.element = false
        }

        override fun afterTextChanged(s: Editable?) {
            if (activity.suppressWatcher || s == null) return
            val block = activity.editableBlocks.getOrNull(index) ?: return
            // The recorded position is checked again against the current text before that
            // character is deleted.
            if (
                pendingSplitNewlinePos.element >= 0 &&
                pendingSplitNewlinePos.element < s.length &&
                s[pendingSplitNewlinePos.element] == '\n'
            ) {
                val splitPos = pendingSplitNewlinePos.element
                pendingSplitNewlinePos.element = -1
                activity.suppressWatcher = true
                // The newline is deleted while the watcher is suppressed, and the model is synced,
                // so the split works on text without it.
                s.delete(splitPos, splitPos + 1)
                activity.suppressWatcher = false
                block.text = s.toString()
                val nextRuns = activity.extractRunsFromEditable(s, block)
                block.runs.clear()
                block.runs.addAll(nextRuns)
                if (nextRuns.isNotEmpty()) activity.refreshDominantBlockFieldsFromRuns(block)
                // splitQueued merges repeated triggers into one split, which is posted to run
                // later on editorScroll's queue rather than inside this callback.
                if (!splitQueued.element) {
                    splitQueued.element = true
                    activity.editorScroll.post {
                        splitQueued.element = false
                        activity.splitTextBlockAtPosition(index, splitPos)
                    }
                }
                return
            }
            // Text typed into an empty block gets the block's default spans over its whole length.
            if (textLenBefore.element == 0 && s.isNotEmpty()) {
                activity.suppressWatcher = true
                activity.applyDefaultBlockSpansToRange(s, 0, s.length, block)
                activity.suppressWatcher = false
            }
            val plain = s.toString()
            val textSame = block.text == plain
            val nextRuns = activity.extractRunsFromEditable(s, block)
            // Skip model sync only when plain text and formatting already match.
            if (textSame && activity.runListsEqual(block.runs, nextRuns)) return

            block.text = plain
            block.runs.clear()
            block.runs.addAll(nextRuns)
            if (nextRuns.isNotEmpty()) activity.refreshDominantBlockFieldsFromRuns(block)
            activity.scheduleTypingUndoCommit(lastChangeDelta.element, lastChangeBoundary.element)
            activity.markModified()
            // The find/replace bar may not have been created yet.
            val findBarVisible =
                try {
                    activity.findReplaceBar.visibility == View.VISIBLE
                } catch (_: UninitializedPropertyAccessException) {
                    false
                }
            if (findBarVisible) {
                activity.refreshFindMatches(preferCurrent = false)
            }
            // After another block changes, block 0's hint is recomputed, but only while block 0 is
            // not focused.
            if (index != 0) {
                val firstEt = activity.blockEditTexts[0]
                val firstBlock = activity.editableBlocks.getOrNull(0)
                if (firstEt != null && !firstEt.hasFocus() && firstBlock != null) {
                    firstEt.hint =
                        if (activity.shouldShowHint(0, hasFocus = false)) {
                            activity.styledHintForBlock(firstBlock)
                        } else {
                            ""
                        }
                }
            }
        }
    }

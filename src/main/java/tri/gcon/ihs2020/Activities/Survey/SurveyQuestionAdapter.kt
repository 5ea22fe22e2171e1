/*
 * Shows one survey question in a RecyclerView as a header row followed by one row per option, and
 * later turns the user's choices into a JSON array of answers. Row 0 is always the question
 * header, so every other row maps to items[position - 1]. Checkbox rows flip option.checked in
 * place and keep the fragment's currentAnswersCount within its maximumAnswers, while input rows
 * copy typed text back into option.name. getAnswers reads those same OptionObj instances, so it
 * reflects whatever the rows changed.
 */
package tri.gcon.ihs2020.Activities.Survey

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import org.json.JSONArray

import tri.gcon.ihs2020.Library.UpdateActivity
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.R
import tri.gcon.ihs2020.UI.SurveyCheckBox

class SurveyQuestionAdapter(private val question: QuestionObj, private val items: List<OptionObj>, val context: Context?, val fragment: SurveyFragment): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var error: Boolean = false

    class ViewHolderQuestion(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.question_name)
        val description: TextView = view.findViewById(R.id.question_description)
        val image: ImageView = view.findViewById(R.id.image)
    }

    class ViewHolderOption(view: View) : RecyclerView.ViewHolder(view) {
        val checkbox: SurveyCheckBox = view.findViewById(R.id.checkbox)
        val name: TextView = view.findViewById(R.id.option_name)
    }

    class ViewHolderInputOption(view: View) : RecyclerView.ViewHolder(view) {
        val input: EditText = view.findViewById(R.id.input)
        var watcher: TextWatcher? = null
    }

    /**
     * View type 1 is the header, 2 an option whose type is "option", and 3 any other option type.
     */
    override fun getItemViewType(position: Int): Int {
        Log.e("position", position.toString())
        return if (position == 0) {
            1
        } else if (items[position - 1].type == "option") {
            2
        } else {
            3
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        viewHolder = when (viewType){
            1 -> {
                val view = LayoutInflater.from(context).inflate(R.layout.survey_question_item, parent, false)
                ViewHolderQuestion(view)
            }
            2 -> {
                val view = LayoutInflater.from(context).inflate(R.layout.survey_option_item, parent, false)
                ViewHolderOption(view)
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.survey_input_option_item, parent, false)
                ViewHolderInputOption(view)
            }
        }
        return viewHolder
    }

    /**
     * An "empty" question shows no rows at all, not even the header; otherwise three options give
     * four rows.
     */
    override fun getItemCount(): Int {
        return if (question.type == "empty"){
            0
        } else {
            items.size + 1
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            initQuestion(holder as ViewHolderQuestion)
        } else {
            val option = items[position - 1]
            if (option.type == "input") {
                initInputOption(holder as ViewHolderInputOption, option)
            } else {
                initOption(holder as ViewHolderOption, option)
            }
        }
    }

    private fun initQuestion(holder: ViewHolderQuestion) {
        holder.name.text = question.name
        holder.description.text = question.description
        // The image is fetched from the server path built from the question id, and the view is
        // hidden when the question has none.
        if (question.image) {
            Glide.with(context!!).load(gConApp.settings.SERVER_URL() + "survey/question/" + question.id + "/image").into(holder.image)
            holder.image.visibility = View.VISIBLE
        } else {
            holder.image.visibility = View.GONE
        }
    }

    private fun initOption(holder: ViewHolderOption, option: OptionObj) {
        holder.name.text = option.name
        // Recycled holders keep the previous row's look, so the box is set from the stored state
        // on every bind.
        holder.checkbox.changeChecked(option.checked)
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Unchecking always succeeds and frees one slot. Checking is refused with a toast
                // once the count equals maximumAnswers: with a maximum of 2 and two boxes already
                // checked, a third tap only shows the toast.
                if (option.checked) {
                    fragment.currentAnswersCount -= 1
                    option.checked = false
                    holder.checkbox.changeChecked(option.checked)
                } else {
                    if (fragment.currentAnswersCount == fragment.maximumAnswers) {
                        (context as UpdateActivity).createToast(context.getString(R.string.reached_maximum_answers) + ".")
                    } else {
                        fragment.currentAnswersCount += 1
                        option.checked = true
                        holder.checkbox.changeChecked(option.checked)
                    }
                }
            }
        })
    }

    private fun initInputOption(holder: ViewHolderInputOption, option: OptionObj) {
        // The watcher of an earlier bind goes first, so the lines below do not write into that
        // bind's option.
        holder.input.removeTextChangedListener(holder.watcher)
        // Clearing and then appending leaves the cursor after the option's current text.
        holder.input.setText("")
        holder.input.append(option.name)
        // Each edit is written back into option.name, which getAnswers later reads for text
        // questions.
        holder.watcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                option.name = holder.input.text.toString()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        }
        holder.input.addTextChangedListener(holder.watcher)
    }

    /**
     * For "options" questions this returns the ids of the checked options in list order. For
     * "text" questions it returns the first item's text, or an empty array if that text is blank.
     * Any other question type gives an empty array. Text questions need at least one item, because
     * items[0] is read.
     */
    fun getAnswers(): JSONArray {
        val answersArray = JSONArray()
        if (question.type == "options") {
            for (answer in items) {
                if (answer.checked) {
                    answersArray.put(answer.id)
                }
            }
        } else if (question.type == "text") {
            if (items[0].name.isNotEmpty()) {
                answersArray.put(items[0].name)
            }
        }
        return answersArray
    }
}

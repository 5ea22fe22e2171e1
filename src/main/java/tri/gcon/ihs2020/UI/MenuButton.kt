package tri.gcon.ihs2020.UI

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import tri.gcon.ihs2020.R

/**
 * Row container that owns a hidden alert badge pinned to its top right corner; the badge stays
 * GONE until setAlert gets a positive count.
 */
open class MenuButton(context: Context) : RelativeLayout(context) {

    lateinit var  alert: TextView
    lateinit var  alerBox: View

    init {
        // Инициализация меню
        val inflater = LayoutInflater.from(context)
        // Привязываем разметку с флажком оповещения
        val alerBox = inflater.inflate(R.layout.aler_buble,this, false)
        // Выравниваем флажок по правому верхнему углу
        val lp = alerBox.layoutParams as LayoutParams
        lp.addRule(ALIGN_PARENT_RIGHT)
        lp.addRule (ALIGN_PARENT_TOP)
        // Настраиваем отступы
        val padding = convertDPtoPX(4f)
        lp.setMargins(0, padding, padding, 0)

        alerBox.visibility = View.GONE
        this.alerBox = alerBox

        // Получаем надпись флажка
        val alert = alerBox.findViewById<TextView>(R.id.count_notification)
        this.alert = alert

        // Добавляем флажок на слой
        this.addView(alerBox)
    }

    /**
     * Zero or a negative count changes nothing, so a badge that is already shown keeps its old
     * number; call offAlert to hide it.
     */
    public fun setAlert(count:Int){
        // Метод для отображения флажка оповещения
        if (count > 0) {
            alerBox.visibility = View.VISIBLE
            alert.text = count.toString()
        }
    }

    public fun offAlert(){
        // Метод для сокрытия флажка оповещения
        alerBox.visibility = View.GONE
        alert.text = ""
    }

    private fun convertDPtoPX(dip: Float): Int {
        val metrics = context.resources.displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics).toInt()
    }
}

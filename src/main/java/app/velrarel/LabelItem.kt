package app.velrarel

import app.diary.model.ParameterConfig

/**
 * 라벨 셀 데이터.
 *
 * <p>
 * 셀은 보통 파라미터 정보를 출력하는데 사용되지만
 * 그룹(그룹 라벨 또는 Dummy) 또는 레이블 형태로
 * 사용할 수도 있도록 이런 예외적인 상황을 대응한다.
 *
 * 파라미터 설정을 이용하고 있지만 개별 셀 데이터로 이용하도록 한다.
 */
class LabelItem {
  var source : ParameterConfig?
  val header : Boolean
  val subtitle : String
  var label : String?
  val hint : String
  val value : String

  constructor (source : ParameterConfig?) {
    this.source = source
    // 설정이 없거나 두 식별값이 모두 0이면 헤더로 취급한다.
    this.header = source == null || (source.parameterId == 0 && source.typeId == 0)
    // source!! cannot fail here, because header is false only when source is non-null.
    this.subtitle = if (header) "" else source!!.key
    this.label = source?.parameterName
    // A missing source gives a null label and empty hint and value.
    this.hint = source?.unitName ?: ""
    this.value = source?.range ?: ""
  }

  /**
   * Delegates with a null source, so the item is always a header and only the label is set.
   */
  constructor (label : String) : this (source = null as ParameterConfig?) {
    this.label = label
    this.source = null
  }

  override fun toString(): String {
    return String.format("{isHeader: %s, label: %s, param: %d}",
      header, label, source?.parameterId
    )
  }
}

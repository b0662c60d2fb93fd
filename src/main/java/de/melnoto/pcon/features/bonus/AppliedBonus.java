/*
 * JPA entity for a row of control.payment_bonus, recording one bonus applied to a payment
 * transaction: its duration, its price, its origin and its kind. Many rows can reference one
 * PaymentTransaction through a three-column composite foreign key. Origin and kind are PostgreSQL
 * enum columns written by constant name. AppliedBonusRepository filters these rows by kind,
 * payment time and zone through the payment link.
 */
package de.melnoto.pcon.features.bonus;

import de.melnoto.pcon.db.converter.MinuteDurationConverter;
import de.melnoto.pcon.model.PaymentTransaction;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Duration;

import org.hibernate.annotations.JdbcType;
import org.hibernate.dialect.type.PostgreSQLEnumJdbcType;

@Entity
@Table(name = "payment_bonus", schema = "control")
public class AppliedBonus {

  /**
   * Filled by the database identity column, so it stays null on a new object until the row is
   * inserted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;

  /**
   * The explicit converter decides how the duration is written to the column; the repository's
   * SUM(ab.duration) adds up that stored form.
   */
  @Convert(converter = MinuteDurationConverter.class)
  @Column(name = "duration")
  private Duration duration;

  @Column(name = "price")
  private BigDecimal price;

  /**
   * The three join columns must line up with PaymentTransaction's key columns pdm_id, pay_ts and
   * tracer; the repository reaches payment.id.pdmTime and payment.id.pdm.zone through this link.
   */
  @ManyToOne
  @JoinColumns({
      @JoinColumn(name = "pay_pdm_id", referencedColumnName = "pdm_id"),
      @JoinColumn(name = "pay_ts", referencedColumnName = "pay_ts"),
      @JoinColumn(name = "pay_trc", referencedColumnName = "tracer")
  })
  private PaymentTransaction payment;

  /**
   * The field is named source but maps to column origin, typed as the PostgreSQL enum
   * control.applied_bonus_origin. STRING with PostgreSQLEnumJdbcType writes the constant name, so
   * every AppliedBonusSource name must exist as a label of that enum, and renaming a constant
   * breaks reading existing rows.
   */
  @Column(
      name = "origin",
      columnDefinition = """
          "control"."applied_bonus_origin"
          """
  )
  @Enumerated(EnumType.STRING)
  @JdbcType(PostgreSQLEnumJdbcType.class)
  private AppliedBonusSource source;

  /**
   * Stored by constant name into control.applied_bonus_kind, so BASIC_1 and BASIC_2 must exist as
   * labels there.
   */
  @Column(
      name = "kind",
      columnDefinition = """
          "control"."applied_bonus_kind"
          """
  )
  @Enumerated(EnumType.STRING)
  @JdbcType(PostgreSQLEnumJdbcType.class)
  private AppliedBonusKind kind;

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public Duration getDuration() {
    return duration;
  }

  public void setDuration(Duration time) {
    this.duration = time;
  }

  public BigDecimal getPrice() {
    return price;
  }

  public void setPrice(BigDecimal amount) {
    this.price = amount;
  }

  public PaymentTransaction getPayment() {
    return payment;
  }

  public void setPayment(PaymentTransaction payment) {
    this.payment = payment;
  }

  public AppliedBonusSource getSource() {
    return source;
  }

  public void setSource(AppliedBonusSource source) {
    this.source = source;
  }

  public AppliedBonusKind getKind() {
    return kind;
  }

  public void setKind(AppliedBonusKind kind) {
    this.kind = kind;
  }
}

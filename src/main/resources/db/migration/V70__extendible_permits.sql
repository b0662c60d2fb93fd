-- Permits (base payments) of an area that can still be extended at a machine (RTR 3 by plate,
-- RTR 5 by parking space number; ParkingExtensionRepo). A base permit is a purchase that is not
-- itself an extension of another payment (an extended base is linked to itself in payment_ext), sold in a zone with permit extension enabled (zone__perm_ext). Its end is
-- the latest end of the base and its extensions (payment_ext); it stays extendible until that end
-- plus the zone's tolerance or penalty time (minutes), whichever is longer. Prices: base amount and
-- the sum of the extensions' amounts; parts = 1 + number of extensions.
CREATE FUNCTION control.extendible_permits(p_area integer, p_lpn text, p_psn integer)
RETURNS TABLE (
  res_pay_date_time timestamptz,
  res_trc integer,
  res_exp_date_time timestamptz,
  res_pdm_id integer,
  res_base_price numeric,
  res_ext_price numeric,
  res_tariff_name text,
  res_base_permit_nr integer,
  res_pdm_number integer,
  res_pdm_name text,
  res_tolerance_time integer,
  res_penalty_value numeric,
  res_parts integer,
  res_max_permits integer,
  res_max_duration integer,
  res_max_price numeric
)
LANGUAGE sql STABLE AS $$
  SELECT b.pay_ts,
         b.tracer,
         GREATEST(b.expiration_ts, ext.ext_exp),
         b.pdm_id,
         b.amount,
         COALESCE(ext.ext_amount, 0),
         COALESCE(t.tai_name, ''),
         COALESCE(b.ticket_nr, 0),
         COALESCE(p.pdm_number, 0),
         COALESCE(p.pdm_name, '')::text,
         pe.pex_tolerance_time,
         pe.pex_penalty_value,
         1 + ext.ext_count::integer,
         COALESCE(pe.pex_max_permits, 0),
         COALESCE(pe.pex_max_duration, 0),
         COALESCE(pe.pex_max_price, 0)
  FROM control.payment b
  JOIN control.pdm p ON p.pdm_id = b.pdm_id
  JOIN control.zone z ON z.zon_id = p.pdm_zone_id
  JOIN control.zone__perm_ext pe ON pe.pex_id = z.zon_id AND pe.pex_enabled
  LEFT JOIN control.tariff_info t ON t.tai_id = b.tariff_info_id
  CROSS JOIN LATERAL (
    SELECT max(e.expiration_ts) AS ext_exp, sum(e.amount) AS ext_amount, count(*) AS ext_count
    FROM control.payment_ext x
    JOIN control.payment e ON e.pdm_id = x.ext_pdm_id AND e.pay_ts = x.ext_pay_ts AND e.tracer = x.ext_trc
    WHERE x.base_pdm_id = b.pdm_id AND x.base_pay_ts = b.pay_ts AND x.base_trc = b.tracer
      AND (x.ext_pdm_id, x.ext_pay_ts, x.ext_trc) <> (b.pdm_id, b.pay_ts, b.tracer)
  ) ext
  WHERE z.zon_area_id = p_area
    AND (p_lpn IS NULL OR b.lpn = p_lpn)
    AND (p_psn IS NULL OR b.psn = p_psn)
    AND b.pay_reason = 'PURCHASE'
    AND b.expiration_ts IS NOT NULL
    AND NOT EXISTS (SELECT 1 FROM control.payment_ext o
                    WHERE o.ext_pdm_id = b.pdm_id AND o.ext_pay_ts = b.pay_ts AND o.ext_trc = b.tracer
                      AND (o.base_pdm_id, o.base_pay_ts, o.base_trc) <> (b.pdm_id, b.pay_ts, b.tracer))
    AND GREATEST(b.expiration_ts, ext.ext_exp)
        + make_interval(mins => GREATEST(pe.pex_tolerance_time, pe.pex_penalty_time)) >= now()
$$;

-- Default configuration of the status numbers the program itself raises and solves (StatusConst):
-- a machine going offline and its firmware transfer or activation failing open a message, which
-- the matching success closes. Every other number gets its NEW/TRANSIENT default on first arrival.
INSERT INTO control.message_config_default
  (mcd_number, mcd_solve, mcd_alert, mcd_impact, mcd_manual, mcd_important, mcd_essential) VALUES
  (1300, 1301, 'ERROR', 'NEGATIVE', false, false, true), -- PDM_IS_OFFLINE
  (1301, NULL, 'INFO', 'POSITIVE', false, false, true),  -- PDM_IS_ONLINE
  (256, 225, 'ERROR', 'NEGATIVE', false, false, true),   -- FW_TRANSFER_FAILURE (0x100)
  (225, NULL, 'INFO', 'POSITIVE', false, false, true),   -- FW_TRANSFER_SUCCESS (0xE1)
  (258, 226, 'ERROR', 'NEGATIVE', false, false, true),   -- FW_ACTIVATION_FAILURE (0x102)
  (226, NULL, 'INFO', 'POSITIVE', false, false, true)    -- FW_ACTIVATION_SUCCESS (0xE2)
ON CONFLICT (mcd_number) DO NOTHING;

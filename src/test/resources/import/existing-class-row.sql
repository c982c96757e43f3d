-- A row already in the class view for well W1 on the staged day.
INSERT INTO dv_well_day_prod (object_code, daytime, oil_vol, comments) VALUES ('W1', DATE '2026-01-31', 1, 'old');

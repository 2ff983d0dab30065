INSERT INTO master_user (name, accessed_user)
SELECT 'system', 'system' WHERE NOT EXISTS (SELECT 1 FROM master_user WHERE name = 'system');

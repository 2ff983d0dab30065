/*
 * Gives Spring Data JPA storage and lookup of Mixture rows by their Long id.
 */
package ru.od.print_control.repository;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.od.print_control.model.Mixture;

public interface MixtureRepository extends JpaRepository<Mixture, Long> {
}
